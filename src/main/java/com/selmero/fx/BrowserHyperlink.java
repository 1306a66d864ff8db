/*
 * A hyperlink control that opens its target string in the system's default browser through the AWT
 * Desktop when clicked, and shows that target as a tooltip. Each constructor calls init, which
 * installs both handlers. The tooltip is created on the first mouse entry and bound to the target
 * property, so later target changes update its text.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

public class BrowserHyperlink extends Hyperlink {

    /**
     * The URI string to open; while it is null, activating the link does nothing.
     */
    private final StringProperty target = new SimpleStringProperty();

    public BrowserHyperlink() {
        init();
    }

    public BrowserHyperlink(String text) {
        super(text);
        init();
    }

    public BrowserHyperlink(String text, String target) {
        super(text);
        // The handlers read the target only when they fire, so setting it before init works the
        // same as setting it afterwards.
        this.target.set(target);
        init();
    }

    void init() {
        setOnAction(event -> {
            try {
                if (target.get() == null) return;
                Desktop.getDesktop().browse(new URI(target.get()));
            } catch (Exception ex) {
                // Bad URI syntax, a platform without desktop support or a failed browse are all
                // rethrown unchecked from the handler.
                throw new RuntimeException(ex);
            }
        });
        setOnMouseEntered(event -> {
            // The flag makes this run once per link; the bound tooltip follows the target from
            // then on.
            if (!tooltipSet) {
                Tooltip tooltip = new Tooltip();
                tooltip.textProperty().bind(target);
                setTooltip(tooltip);
                tooltipSet = true;
            }
        });
    }

    public String getTarget() {
        return target.get();
    }

    public StringProperty targetProperty() {
        return target;
    }

    public void setTarget(String target) {
        this.target.set(target);
    }

    boolean tooltipSet;

    /**
     * A launchable demo that shows one link in a window.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            BrowserHyperlink link = new BrowserHyperlink("A Link");
            link.setTarget("http://ya.ru");
            Scene scene = new Scene(link);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception {
            launch(args);
        }
    }
}
