/*
 * Shows a small icon pane loaded from Exclamation.fxml, with itself as the FXML root and
 * controller. Entering it with the mouse shows a wrapping tooltip whose text follows the tooltip
 * property, and leaving hides it again. While the mouse hovers, tooltipVisible is true and a 100
 * ms timeline keeps raising a counter property, so outside code can watch both. Clicking opens the
 * link property in the system browser. The exit handler uses the timer and tooltip that the enter
 * handler creates, so it relies on an enter coming first.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Exclamation extends Pane {

    StringProperty tooltip = new SimpleStringProperty();
    StringProperty link = new SimpleStringProperty();
    BooleanProperty tooltipVisible = new SimpleBooleanProperty();
    /**
     * Counts up by one when a hover starts and once every 100 ms after that. It is never reset
     * here, so listeners should react to changes rather than to its value; a one-second hover adds
     * about 11.
     */
    IntegerProperty tooltipVisibleTimerPoller = new SimpleIntegerProperty();
    /**
     * Replaced with a fresh timeline on each mouse enter and set back to null on exit.
     */
    Timeline timer;
    Tooltip tp;

    public Exclamation() {
        init("Exclamation.fxml");
    }

    /**
     * The FXML name is resolved through getClass().getResource, so it is looked up relative to the
     * runtime class's package. The constructor passes Exclamation.fxml.
     */
    protected void init(String fxml) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxml));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        setOnMouseEntered(e->{
            tooltipVisible.set(true);
            startTimer();
            // A new tooltip is made on each hover. Binding its text means a setTooltip call made
            // while it is showing updates the visible text.
            tp = new Tooltip(tooltip.get());
            tp.textProperty().bind(tooltip);
            tp.setPrefWidth(300);
            tp.setWrapText(true);
            // show pointy tooltip
            Node n = (Node)e.getSource();
            MouseEvent t = e;
            // localToScreen turns the pane's layout bounds into a screen box. For a box whose
            // lower-right corner is at (500,300), the tooltip opens at (510,310).
            tp.show(n, n.localToScreen(getLayoutBounds()).getMaxX() + 10, n.localToScreen(getLayoutBounds()).getMaxY() + 10);
        });

        setOnMouseExited(e->{
            stopTimer();
            // Unbinding first means the hidden tooltip no longer follows the tooltip property.
            tp.textProperty().unbind();
            tp.hide();
            tooltipVisible.set(false);
        });

        setOnMouseClicked(e->{
            try {
                // If no link was set, new URI(null) throws a NullPointerException, which is
                // rethrown unchecked like browser failures.
                Desktop.getDesktop().browse(new URI(getLink()));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    private void startTimer() {
        // Counting once straight away lets a listener see the hover start before the first 100 ms
        // tick.
        tooltipVisibleTimerPoller.set(tooltipVisibleTimerPoller.get() + 1);
        timer = new Timeline(new KeyFrame(Duration.millis(100), event -> {
            tooltipVisibleTimerPoller.set(tooltipVisibleTimerPoller.get() + 1);
        }));
        // An indefinite cycle count keeps the timeline ticking until stopTimer stops it on mouse
        // exit.
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
    }

    private void stopTimer() {
        timer.stop();
        timer = null;
    }

    public void setTooltip(String tooltip) {
        tooltipProperty().setValue(tooltip);
    }

    public String getTooltip() {
        return tooltipProperty().get();
    }

    public StringProperty tooltipProperty() {
        return tooltip;
    }

    public String getLink() {
        return link.get();
    }

    public StringProperty linkProperty() {
        return link;
    }

    public void setLink(String link) {
        this.link.set(link);
    }

    public boolean getTooltipVisible() {
        return tooltipVisible.get();
    }

    public BooleanProperty tooltipVisibleProperty() {
        return tooltipVisible;
    }

    public int getTooltipVisibleTimerPoller() {
        return tooltipVisibleTimerPoller.get();
    }

    public IntegerProperty tooltipVisibleTimerPollerProperty() {
        return tooltipVisibleTimerPoller;
    }

    public void setTooltipVisibleTimerPoller(int tooltipVisibleTimerPoller) {
        this.tooltipVisibleTimerPoller.set(tooltipVisibleTimerPoller);
    }

    /**
     * Standalone demo that sets a long tooltip and a link, so wrapping and clicking can be tried
     * by hand.
     */
    public static class Test extends Application
    {
        @Override
        public void start(Stage primaryStage) throws Exception
        {
            Exclamation q = new Exclamation();
            q.setTooltip("Hello this is very long string describing our cool features to let you know how to deal " +
                    "with different aspects of running this program. The cursor over this question sign is in the form of a hand to let you know that " +
                    "clicking on the question will open a browser with detailed information.");
            q.setLink("http://google.com");
            Scene scene = new Scene(q);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception
        {
            launch(args);
        }
    }
}
