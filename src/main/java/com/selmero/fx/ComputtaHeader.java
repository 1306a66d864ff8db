/*
 * Builds a header pane from ComputtaHeader.fxml, with this object as both the FXML root and its
 * controller so the FXML's fields and handlers bind to it. Version text and tooltip text live in
 * static fields that setVersionInfo fills. setVersionInfo must run before a header is constructed,
 * because the constructor reads the version once. The tooltip text is read on the first mouse
 * hover. A click handler opens a fixed web address in the system browser, and the nested Test
 * class shows the header alone in a window.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class ComputtaHeader extends BorderPane
{
    /**
     * Both values are static and shared by every header; the defaults show until setVersionInfo is
     * called.
     */
    private static String version="v0.0", tooltip = "Not set";

    public static void setVersionInfo(String ver, String buildDate, String gitHash, String deviceId)
    {
        // For example, setVersionInfo("1.2", ...) gives the label text "v1.2", while the tooltip
        // gets the bare "1.2".
        version = "v" + ver;
        // The tooltip is four lines joined by newlines, one each for version, date, hash and
        // device ID.
        tooltip = "Version: " + ver + "\nDate: " + buildDate + "\nHash: " + gitHash + "\nDevice ID: " + deviceId;
    }

    public        Label      versionLabel;

    public ComputtaHeader()
    {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ComputtaHeader.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try
        {
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception);
        }
        // The label reads the version only here, so a later setVersionInfo call does not change
        // headers that already exist.
        versionLabel.setText(version);
        // tooltip is created lazily on first hover
        setOnMouseEntered(e->initialize());
    }

    /**
     * Set after the first hover so the tooltip is built once per header, holding the text current
     * at that moment.
     */
    boolean inited;
    private void initialize()
    {
    	if (!inited) {
    		versionLabel.setTooltip(new Tooltip(tooltip));
    		inited = true;
    	}
    }
    
    public void computtaLinkClick(Event event)
    {
        try
        {
            Desktop.getDesktop().browse(new URI("http://vendor.example"));
        }
        catch (Exception e)
        {
            // Browser or URI failures are rethrown unchecked because the handler signature
            // declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    public static class Test extends Application
    {
        @Override
        public void start(Stage primaryStage) throws Exception
        {
            ComputtaHeader c = new ComputtaHeader();
            Scene          scene = new Scene(c);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception
        {
            launch(args);
        }
    }
}
