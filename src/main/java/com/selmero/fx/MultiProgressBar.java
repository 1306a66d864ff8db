/*
 * A progress bar that draws one segment per entry of its values list on top of the standard bar
 * skin, and shows a per-segment tooltip on hover. Its default skin, MyProgressSkin, rebuilds the
 * segment nodes on every layout pass and requests a new layout whenever the list changes. Mouse
 * handlers on the control ask that skin which segment is under the pointer, then show the tooltip
 * that tooltipSupplier returns for that index. Layout errors go to exceptionHandler if one is set,
 * or else are printed as a stack trace.
 */
package com.selmero.fx;

import javafx.scene.control.skin.ProgressBarSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ListProperty;
import javafx.collections.FXCollections;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.scene.transform.Transform;

public class MultiProgressBar extends ProgressBar {

    /**
     * A circular badge with an integer centred in it.
     */
    static class Number extends StackPane {
        int num;
        Circle circle;

        public Number(int num) {
            this.num = num;
            setAlignment(Pos.CENTER);
            circle = new Circle(30d, Color.WHITE);
            Text text = new Text("" + num);
            text.setBoundsType(TextBoundsType.VISUAL);
            getChildren().setAll(circle, text);
        }

        @Override
        protected void layoutChildren() {
            // The radius is half the current width, so the circle fills a square pane; the radius
            // of 30 from the constructor only holds until the first layout.
            circle.setRadius(getWidth()/2);
            super.layoutChildren();
        }
    }

    class MyProgressSkin extends ProgressBarSkin {

        MultiProgressBar multiProgressBar;

        public MyProgressSkin(MultiProgressBar control) {
            super(control);
            multiProgressBar = control;
            // Any list change, not just a change in size, triggers a layout, which rebuilds every
            // segment.
            control.valuesProperty().addListener((ListChangeListener) c -> getSkinnable().requestLayout());
        }

        /**
         * Segment nodes from the latest layout, in value order with zero values skipped, so a
         * position here can differ from the position in values.
         */
        List<Node> bars = new ArrayList<>();
        Number number;

        /**
         * minBarWidth is the smallest width drawn for a nonzero segment; maxEntries caps how many
         * values are drawn before a count badge appears.
         */
        double minBarWidth = 10;
        int maxEntries = 30;

        int testCnt = 0;

        @Override
        protected void layoutChildren(double x, double y, double w, double h) {
            try {
                super.layoutChildren(x, y, w, h);
                // Old segments and the badge are removed first so repeated layout passes do not
                // pile up nodes.
                getChildren().removeAll(bars);
                getChildren().remove(number);
                bars.clear();

                List<Double> vals = new ArrayList<>(multiProgressBar.valuesProperty().subList(0, Math.min(maxEntries, multiProgressBar.valuesProperty().size())));
                double curX = x;
                double sum = vals.stream().mapToDouble(d -> d).sum();
                // Values that sum above 1 are scaled to fit: 0.5 and 1.0 sum to 1.5, the scale is
                // 1/1.5, and on a bar 300 wide they get widths of 100 and 200. Values that sum to
                // 1 or less keep their widths and leave the rest of the bar empty.
                double scale = sum > 1 ? 1 / sum : 1d;
                for (Double val : vals) {
                    if (val == 0) continue;
                    double width = w * val * scale;
                    StackPane myBar = new StackPane();
                    myBar.getStyleClass().setAll("bar");
                    // The drawn width is raised to minBarWidth, but curX advances by the unraised
                    // width, so a very small segment can overlap the next one.
                    myBar.resizeRelocate(curX, y, Math.max(width, minBarWidth), h);
                    curX += width;
                    bars.add(myBar);
                }
                getChildren().addAll(bars);

                // Reached when the list holds maxEntries values or more; the badge shows the full
                // list size.
                if (vals.size() >= maxEntries) {
                    number = new Number(multiProgressBar.valuesProperty().size());
                    // The badge side is 60% of the preferred height, and the badge is centred
                    // using the preferred size, not the w and h given to this layout.
                    double numWidth = multiProgressBar.getPrefHeight() * 0.6;
                    // rotate the count badge by 90 degrees around its center
                    number.getTransforms().add(Transform.translate(numWidth / 2, numWidth / 2));
                    number.getTransforms().add(Transform.rotate(90, 0, 0));
                    number.getTransforms().add(Transform.translate(-numWidth / 2, -numWidth / 2));
                    number.resizeRelocate((multiProgressBar.getPrefWidth() - numWidth) / 2, (multiProgressBar.getPrefHeight() - numWidth) / 2, numWidth, numWidth);
                    getChildren().add(number);
                }
            } catch (Exception ex){
                // The failure is reported but not rethrown, so any nodes added before it stay in
                // place.
                if (exceptionHandler == null)
                    ex.printStackTrace();
                else
                    exceptionHandler.accept(ex);
            }
        }

        /**
         * Returns the position in bars of the first segment whose parent bounds contain the point,
         * or -1 if there is none.
         */
        public int getBarUnder(double x, double y) {
            for (int i = 0; i < bars.size(); i++) {
                if (bars.get(i).getBoundsInParent().contains(x, y))
                    return i;
            }
            return -1;
        }
    }

    /**
     * Segment sizes as fractions of the bar width; list order sets their left-to-right placement.
     */
    public final ListProperty<Double> values = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Maps a segment index to the tooltip to show; a null result, as from this default, shows
     * nothing.
     */
    Function<Integer, Tooltip> tooltipSupplier = i -> null;

    private Consumer<Throwable> exceptionHandler;

    public MultiProgressBar() {
        setOnMouseMoved(event -> mouseMoved(event));
        setOnMouseEntered(event -> mouseMoved(event));
        setOnMouseExited(event -> hideTooltip(event));
    }

    Tooltip curTooltip;
    /**
     * The segment whose tooltip is showing, or -1; the early return keeps the tooltip from being
     * rebuilt while the pointer stays on one segment.
     */
    int curTooltipIdx = -1;

    private void hideTooltip(MouseEvent event) {
        if (curTooltip != null) curTooltip.hide();
        curTooltip = null;
        curTooltipIdx = -1;
    }

    private void mouseMoved(MouseEvent event) {
        MyProgressSkin skin = (MyProgressSkin) getSkin();
        int idx = skin.getBarUnder(event.getX(), event.getY());
        if (idx == curTooltipIdx) return;
        // Moving to another segment or off all segments first hides the previous tooltip.
        hideTooltip(event);
        curTooltipIdx = idx;
        if (idx >= 0) {
            curTooltip = tooltipSupplier.apply(idx);
            if (curTooltip != null) {
                Node node = ((Node) event.getSource());
                Point2D screenMouse = node.localToScreen(event.getX(), event.getY());
                // The tooltip is placed 8 pixels right of and below the pointer, in screen
                // coordinates.
                curTooltip.show(node, screenMouse.getX() + 8, screenMouse.getY() + 8);
            }
        }
    }

    public ObservableList<Double> getValues() {
        return values.get();
    }

    public ListProperty<Double> valuesProperty() {
        return values;
    }

    public void setValues(ObservableList<Double> values) {
        this.values.set(values);
    }

    public void setTooltipSupplier(Function<Integer, Tooltip> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MyProgressSkin(this);
    }

    public void setExceptionHandler(Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
