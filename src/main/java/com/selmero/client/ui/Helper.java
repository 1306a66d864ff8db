package com.selmero.client.ui;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Helper<T> implements ObservableValue<T> {
    private ObservableValue<T> delegate;
    private volatile T value;

    public Helper(ObservableValue<T> delegate) {
        this.delegate = delegate;
        this.value = delegate.getValue();
    }

    @Override
    public void addListener(InvalidationListener listener) {
        delegate.addListener((o)-> {
            value = delegate.getValue();
            FXUtils.runLater(()-> listener.invalidated(this));
        });
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        delegate.addListener((observable, oldValue, newValue) -> {
            value = newValue;
            FXUtils.runLater(()-> listener.changed(this, oldValue, newValue));
        });
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        delegate.removeListener(listener);
    }

    @Override
    public T getValue() {
        return value;
    }
}
