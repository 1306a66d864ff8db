/*
 * Shows a system-tray icon whose small corner dot and tooltip reflect the client's connection
 * state, mining state and balance. setupSystray picks an icon size from the tray, loads the base
 * image and creates the TrayIcon. It then binds circleProperty to the world state and tooltip to
 * the dot colour and balance. Property changes reach the AWT icon only through a single-thread
 * executor, which keeps updates in order. stop blocks further updates and removes the icons.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.JobRunner;
import com.selmero.client.miners.MinerRunner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import org.fxmisc.easybind.EasyBind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tray {
    private static final Logger logger = LoggerFactory.getLogger(Tray.class);
    /**
     * The tooltip binding tests these colours with ==, so each status must keep using these exact
     * instances.
     */
    private static final Color NotConnected = Color.RED;
    private static final Color NoMining = Color.WHITE;
    private static final Color MiningLight = new Color(255, 165, 0);
    private static final Color MiningFull = Color.GREEN;

    TrayIcon trayIcon;
    Image sourceImage;
    public final StringProperty tooltip = new SimpleStringProperty("Computta");
    public final ObjectProperty<Color> circleProperty = new SimpleObjectProperty<>(null);

    private boolean stopped = false;
    /**
     * Tray updates run here in submission order, away from whichever thread changed the property.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Draws onto a copy so that repeated dots never accumulate on sourceImage. A source that is
     * not a BufferedImage falls back to ARGB so the copy keeps transparency.
     */
    private BufferedImage cloneSrcImage() {
        BufferedImage copy = new BufferedImage(
                sourceImage.getWidth(null),
                sourceImage.getHeight(null),
                sourceImage instanceof BufferedImage ? ((BufferedImage)sourceImage).getType() : BufferedImage.TYPE_INT_ARGB);
        Graphics g = copy.getGraphics();
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();
        return copy;

    }

    private Image generateImage() {

        BufferedImage image = cloneSrcImage();
        // A null colour yields the plain icon with no dot.
        if (circleProperty.get() != null) {
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Example for a 32px icon: the diameter is 8. The white disc is 10px wide at (22,22),
            // and the coloured 8px disc at (23,23) leaves a 1px white rim flush with the
            // bottom-right corner.
            int ovalDiam = sourceImage.getWidth(null) / 4;
            graphics.setColor(Color.WHITE);
            graphics.fillOval(image.getWidth(null) - ovalDiam - 2, image.getHeight(null) - ovalDiam - 2,
                    ovalDiam + 2, ovalDiam + 2);
            graphics.setColor(circleProperty.get());
            graphics.fillOval(image.getWidth(null) - ovalDiam - 1, image.getHeight(null) - ovalDiam - 1,
                    ovalDiam, ovalDiam);
            graphics.dispose();
        }
        return image;
    }

    public void setupCircleBinding() {
        WorldManager WM = WorldManager.getInstance();

        JobRunner jobRunner = WM.getJobRunner();
        // The selected value is null while no miner is set, which is why the test below compares
        // against Boolean.TRUE rather than unboxing.
        Binding<Boolean> cpuMinerRunning = EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::runningProperty);
        Binding<Boolean> gpuMinerRunning = EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::runningProperty);
        BooleanBinding miningRunning = Bindings.createBooleanBinding(() ->
                cpuMinerRunning.getValue() == Boolean.TRUE || gpuMinerRunning.getValue() == Boolean.TRUE,
                cpuMinerRunning, gpuMinerRunning);

        // Checks run in priority order. A non-Regular state gives no dot; a pending handshake
        // gives red. Running with NotSmart or Full gives green, running with Light gives orange,
        // and anything else gives white.
        circleProperty.bind(Bindings.createObjectBinding(() -> {
            if (WM.state.get() != WorldManager.State.Regular)
                return null; // no circle
            if (!WM.getService().handshakeComplete.get())
                return NotConnected;
            else if (miningRunning.get() && (WM.smartState.get() == WorldManager.SmartState.NotSmart || WM.smartState.get() == WorldManager.SmartState.Full))
                return MiningFull;
            else if (miningRunning.get() && WM.smartState.get() == WorldManager.SmartState.Light)
                return MiningLight;
            else
                return NoMining;
        }, WM.state, WM.smartState, miningRunning, WM.getService().handshakeComplete));
    }

    public void setupTooltipBinding() {
        WorldManager WM = WorldManager.getInstance();
        tooltip.bind(Bindings.createStringBinding(() -> {
            String ret = "Computta\n\n";
            // A zero balance shows only the no-balance text. Otherwise the balance is shown in
            // thousandths with four decimals, e.g. 0.0005 becomes "0.5000", followed by two blank
            // lines.
            ret += WM.balanceBtc.get() == 0 ? MainApp.getResource("tray.tooltip.noBalanceYet") :
                    String.format("%s %.4f mBTC\n\n", MainApp.getResource("tray.tooltip.balance"), WM.balanceBtc.get() * 1000);
            // When there is no dot, no status line is appended.
            if (NotConnected == circleProperty.get())
                ret += MainApp.getResource("tray.tooltip.noConnection");
            else if (NoMining == circleProperty.get())
                ret += MainApp.getResource("tray.tooltip.noMining");
            else if (MiningLight == circleProperty.get())
                ret += MainApp.getResource("tray.tooltip.miningLight");
            else if (MiningFull == circleProperty.get())
                ret += MainApp.getResource("tray.tooltip.miningFull");

            return ret;
        }, circleProperty, WM.balanceBtc));
    }

    public void setupSystray() {
        try {
            //Obtain only one instance of the SystemTray object
            SystemTray tray = SystemTray.getSystemTray();

            Dimension trayIconSize = tray.getTrayIconSize();
            logger.info("Systray size: " + trayIconSize);
            int iconSize;
            // A height of 64 or more selects the 96px image, 32–63 selects 32px, and smaller trays
            // get 16px. Auto-size then scales the image to fit the tray.
            if (trayIconSize.getHeight() >= 64)
                iconSize = 96;
            else if (trayIconSize.getHeight() >= 32)
                iconSize = 32;
            else
                iconSize = 16;
            sourceImage = ImageIO.read(getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-" + iconSize + "x" + iconSize + ".png"));
            // The listeners are added before the bindings, and trayIcon is assigned before them
            // too. The first bound values therefore fire changes that find a ready icon.
            tooltip.addListener((observable, oldValue, newValue) -> {
                if (!stopped)
                    executor.submit(() -> trayIcon.setToolTip(newValue));
            });
            circleProperty.addListener((observable, oldValue, newValue) -> {
                if (!stopped)
                    executor.submit(() -> trayIcon.setImage(generateImage()));
            });
            trayIcon = new TrayIcon(generateImage(), tooltip.get());
            trayIcon.setImageAutoSize(true);
            tray.add(trayIcon);
            setupCircleBinding();
            setupTooltipBinding();

        } catch (Exception e) {
            logger.error("Setup of systray failed", e);
        }
    }

    public void stop() {
        // The flag stops new submissions, while shutdown still lets queued updates finish.
        stopped = true;
        executor.shutdown();
        for (TrayIcon trayIcon: SystemTray.getSystemTray().getTrayIcons())
            SystemTray.getSystemTray().remove(trayIcon);
    }

    public void displayMessage(String caption, String text, TrayIcon.MessageType messageType) {
        // This relies on setupSystray having created the icon.
        this.trayIcon.displayMessage(caption, text, messageType);
    }

    public TrayIcon getTrayIcon() {
        return this.trayIcon;
    }
}
