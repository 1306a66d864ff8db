/*
 * Backs a dialog that lets the user pick a process from a ProcessListTable and keeps its
 * executable path for the caller. The dialog's Stage must be passed in through setDialog before
 * either button or a double-click closes it. After that, getSelected returns the chosen path, or
 * null if the user cancelled or nothing was selected. A link switches the table between its
 * detailed and short forms and relabels itself to match.
 */
package com.selmero.client.ui;

import com.selmero.common.util.NoObfuscate;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class ExcludeProcessController {

    private static final Logger logger = LoggerFactory.getLogger(ExcludeProcessController.class);

    public BorderPane tablePane;
    public Hyperlink showHideAllLink;

    private Stage dialog;

    public final ProcessListTable processListTable = new ProcessListTable(false);

    private String selected;

    @FXML
    private void initialize() {
        logger.info("UI: initialize");

        tablePane.setCenter(processListTable);
        // A primary-button double-click acts like pressing OK: the current selection is accepted
        // and the dialog closes.
        processListTable.setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                okClicked(null);
            }
        });

        logger.info("UI: initialize: complete");
    }

    public void cancelClicked(ActionEvent actionEvent) {
        logger.info("UI: cancelClicked");

        close();
    }

    public void okClicked(ActionEvent actionEvent) {
        logger.info("UI: okClicked");

        // With no selected row, selected keeps its earlier value (null on a fresh controller), and
        // the dialog still closes.
        if (processListTable.getSelectionModel().getSelectedItem() != null)
            selected = processListTable.getSelectionModel().getSelectedItem().getExePath();
        close();
    }

    public void onShowHideAll(ActionEvent actionEvent) {
        // The link text names the action its next click will take, so after details are hidden it
        // shows the show-all label, and the reverse.
        if (processListTable.isDetailed()) {
            processListTable.setDetailed(false);
            showHideAllLink.setText(MainApp.getResource("smart.tab.exclude.excludeProcess.showAll"));
        } else {
            processListTable.setDetailed(true);
            showHideAllLink.setText(MainApp.getResource("smart.tab.exclude.excludeProcess.hideDetails"));
        }
    }

    private void close() {
        dialog.close();
    }

    public String getSelected() {
        return selected;
    }

    public void setDialog(Stage dialog) {
        this.dialog = dialog;
    }

}
