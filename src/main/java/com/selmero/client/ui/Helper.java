/*
 * Adapts another ObservableValue by caching its latest value and re-delivering its invalidation
 * and change events through FXUtils.runLater, so listeners run on the JavaFX application thread
 * and see this adapter as the source. Each listener is paired in a map with the wrapper actually
 * registered on the delegate, which lets the remove methods detach the right object.
 */
package com.selmero.client.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Helper<T> implements ObservableValue<T> {
    private ObservableValue<T> delegate;
    /**
     * Updated by the wrappers on whichever thread the delegate fires on; until some listener is
     * registered and the delegate fires, it keeps the constructor's snapshot.
     */
    private volatile T value;
    // the listener added on the delegate for each listener of this one, so that it can be removed
    private final Map<Object, Object> wrappers = new HashMap<>();

    public Helper(ObservableValue<T> delegate) {
        this.delegate = delegate;
        this.value = delegate.getValue();
    }

    @Override
    public void addListener(InvalidationListener listener) {
        InvalidationListener wrapper = (o)-> {
            // The delegate's value is read at once on the firing thread, while the listener's
            // callback is deferred to the FX thread.
            value = delegate.getValue();
            FXUtils.runLater(()-> listener.invalidated(this));
        };
        wrappers.put(listener, wrapper);
        delegate.addListener(wrapper);
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        ChangeListener<T> wrapper = (observable, oldValue, newValue) -> {
            value = newValue;
            // oldValue and newValue are captured now, so the deferred listener receives this
            // change's values even if the delegate has changed again before it runs.
            FXUtils.runLater(()-> listener.changed(this, oldValue, newValue));
        };
        wrappers.put(listener, wrapper);
        delegate.addListener(wrapper);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        // If no wrapper is recorded for this listener, the listener itself is passed to the
        // delegate instead.
        delegate.removeListener((InvalidationListener) wrappers.getOrDefault(listener, listener));
        wrappers.remove(listener);
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        delegate.removeListener((ChangeListener<? super T>) wrappers.getOrDefault(listener, listener));
        wrappers.remove(listener);
    }

    @Override
    public T getValue() {
        return value;
    }
}
