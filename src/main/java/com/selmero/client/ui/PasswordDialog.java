package com.selmero.client.ui;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;

/**
 * Asks for the account's password; the result is the typed password, or empty when cancelled
 */
public class PasswordDialog extends Dialog<String> {
    public final PasswordField passwordField = new PasswordField();

    public PasswordDialog() {
        setTitle("Admin");
        setHeaderText("Password");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(passwordField);
        Platform.runLater(passwordField::requestFocus);
        setResultConverter(button -> button == ButtonType.OK ? passwordField.getText() : null);
    }
}
