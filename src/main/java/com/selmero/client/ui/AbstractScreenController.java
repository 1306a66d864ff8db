/*
 * Base for screen controllers that carries shared menu actions. init hides options menus whose
 * label is empty and ticks the currency radio item matching the WorldManager native currency, and
 * the currency handler writes the selection back. Exit asks for confirmation before ending the
 * process, while the EULA, privacy and about items open resource-configured URLs in the system
 * browser.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.Currency;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(AbstractScreenController.class);
    /**
     * Menu controls; init skips any of these that are null.
     */
    public Menu menu_options;
    public Menu menu_options_currency;
    public ToggleGroup options_currency;
    public RadioMenuItem options_currency_usd;
    public RadioMenuItem options_currency_rur;

    /**
     * Runs after the controls are set. A menu whose text is empty is hidden, and if the native
     * currency is neither USD nor RUR, no radio item is selected.
     */
    public void init() {
        if (menu_options != null && menu_options.getText().isEmpty()) {
            menu_options.setVisible(false);
        }
        if (menu_options_currency != null && menu_options_currency.getText().isEmpty()) {
            menu_options_currency.setVisible(false);
        }
        Currency nativeCurrency = WorldManager.getInstance().getNativeCurrency();
        if(options_currency_usd != null && nativeCurrency == Currency.USD)
            options_currency_usd.setSelected(true);
        if(options_currency_rur != null && nativeCurrency == Currency.RUR)
            options_currency_rur.setSelected(true);
    }

    public void menuExit(ActionEvent actionEvent) {
        getLogger().info("UI: menuExit");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.exit.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.exit.dialog.text"));

        // showAndWait blocks until the dialog closes; only OK exits the JVM, with status 0.
        Optional<ButtonType> ret = alert.showAndWait();
        if (ret.get() == ButtonType.OK) {
            getLogger().info("UI: menuExit: exitting");
            System.exit(0);
        } else {
            // ... user chose CANCEL or closed the dialog
            getLogger().info("UI: menuExit: cancelled");
        }
    }

    /**
     * Checks USD and then RUR; when neither item is selected, the native currency is left
     * unchanged.
     */
    public void selectOptionsCurrency(ActionEvent actionEvent) {
        if(options_currency_usd.isSelected())
            WorldManager.getInstance().setNativeCurrency(Currency.USD);
        if(options_currency_rur.isSelected())
            WorldManager.getInstance().setNativeCurrency(Currency.RUR);
    }

    /**
     * Opens the EULA URL from the resources in the default browser; a bad URI or a failed browse
     * is rethrown unchecked.
     */
    public void menuEULA(ActionEvent actionEvent) {
        getLogger().info("UI: menuEULA");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.eula")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void menuPrivacy(ActionEvent actionEvent) {
        getLogger().info("UI: menuPrivacy");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.privacyPolicy")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void menuAbout(ActionEvent actionEvent) {
        getLogger().info("UI: menuAbout");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.about")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The handlers log through this accessor rather than reading the field directly.
     */
    Logger getLogger() {
        return logger;
    }
}
