/*
 * Loads SharesMonitor.fxml with itself as root and controller, optionally with a resource bundle.
 * The loader then calls initialize, which gives the exception handler to four vertical progress
 * bars and draws one connector path from each bar. Every path starts a quarter of the way down its
 * bar's left edge, steps left, runs down to a shared line below the devices bar, goes across to a
 * shared meet point and drops a little further. startShare animates a circle along one of those
 * paths and removes it when done. The circle is scheduled through a replaceable executor that
 * defaults to Platform.runLater.
 */
package com.selmero.fx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.PathTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SharesMonitor extends AnchorPane {
    /**
     * Bars and icons are filled in by FXMLLoader by field name. The four Path fields are assigned
     * in initialize and are what callers pass to startShare.
     */
    public  VerticalProgress gpuProgress, cpuProgress, devicesProgress, friendsProgress;
    public  Question       questionGPU, questionCPU, questionDevices, questionFriends;
    public  Path           gpuPath, cpuPath, devicesPath, friendsPath;
    public Label cpuLabel, gpuLabel;
    /**
     * In seconds; getAnimationLengthMs gives the same value in milliseconds.
     */
    private int            animationLength = 4;
    /**
     * Pixel gaps: how far each path steps left of its bar, how far the shared line sits below the
     * devices bar, and how long the final drop is.
     */
    private int            vPathBarDistance = 20, bottomHLineDistance = 20, outPathLen = 20;
    private Color pathColor = Color.valueOf("#55add0ff"), shareColor = Color.valueOf("#55add0");
    private double pathWidth = 0.5;
    private Consumer<Throwable> exceptionHandler;
    /**
     * By default each animation is built on the JavaFX application thread.
     */
    private Consumer<Runnable> runLaterExecutor = Platform::runLater;

    public SharesMonitor() {
        this(null);
    }

    public SharesMonitor(ResourceBundle resourceBundle) {
        this(resourceBundle, null);
    }

    public SharesMonitor(ResourceBundle resourceBundle, Consumer<Throwable> exceptionHandler) {
        // Stored before load because load calls initialize, which reads this field.
        this.exceptionHandler = exceptionHandler;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SharesMonitor.fxml"));
        fxmlLoader.setResources(resourceBundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @FXML
    public void initialize() {

        // The handler may be null when one of the shorter constructors was used.
        gpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        cpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        devicesProgress.progressBar.setExceptionHandler(exceptionHandler);
        friendsProgress.progressBar.setExceptionHandler(exceptionHandler);

        // Y coordinate of bottom meet point common for all paths
        double bottomHLineY = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight() + bottomHLineDistance;
        // X coordinate of a meet point common for all
        double meetPointX = devicesProgress.getLayoutX() + 20;

        // gpu
        double x = gpuProgress.getLayoutX(); // start point of the gpu path
        // A quarter down the bar. For example, layoutY 100 and prefHeight 200 give a start y of
        // 150.
        double y = gpuProgress.getLayoutY() + gpuProgress.getPrefHeight()/4; // start point of the gpu path
        List<PathElement> pe = new ArrayList<>();
        pe.add(new MoveTo(x, y));
        // Worked trace with a bar at x 200, devices at x 50 and y 100 with height 200: the path
        // steps left to 180, runs down to 320, goes across to 70 and ends at 340.
        pe.add(new HLineTo(x - vPathBarDistance));
        pe.add(new VLineTo(bottomHLineY));
        pe.add(new HLineTo(meetPointX));
        // All four paths share this last segment, so every animation ends at the same point.
        pe.add(new VLineTo(bottomHLineY + outPathLen));
        gpuPath = new Path(pe);
        gpuPath.setStrokeWidth(pathWidth);
        gpuPath.setStroke(pathColor);
        getChildren().add(gpuPath);
        // Sending the path to the back keeps the lines beneath the bars and icons loaded from
        // FXML.
        gpuPath.toBack();

        // cpu
        x = cpuProgress.getLayoutX(); // start point of the cpu path
        y = cpuProgress.getLayoutY() + cpuProgress.getPrefHeight()/4; // start point of the cpu path
        pe = new ArrayList<>();
        pe.add(new MoveTo(x, y));
        pe.add(new HLineTo(x - vPathBarDistance));
        pe.add(new VLineTo(bottomHLineY));
        pe.add(new HLineTo(meetPointX));
        pe.add(new VLineTo(bottomHLineY + outPathLen));
        cpuPath = new Path(pe);
        cpuPath.setStrokeWidth(pathWidth);
        cpuPath.setStroke(pathColor);
        getChildren().add(cpuPath);
        cpuPath.toBack();

        // devices
        x = devicesProgress.getLayoutX(); // start point of the devices path
        y = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight()/4; // start point of the devices path
        pe = new ArrayList<>();
        pe.add(new MoveTo(x, y));
        pe.add(new HLineTo(x - vPathBarDistance));
        pe.add(new VLineTo(bottomHLineY));
        pe.add(new HLineTo(meetPointX));
        pe.add(new VLineTo(bottomHLineY + outPathLen));
        devicesPath = new Path(pe);
        devicesPath.setStrokeWidth(pathWidth);
        devicesPath.setStroke(pathColor);
        getChildren().add(devicesPath);
        devicesPath.toBack();

        // friends
        x = friendsProgress.getLayoutX(); // start point of the friends path
        y = friendsProgress.getLayoutY() + friendsProgress.getPrefHeight()/4; // start point of the friends path
        pe = new ArrayList<>();
        pe.add(new MoveTo(x, y));
        pe.add(new HLineTo(x - vPathBarDistance));
        pe.add(new VLineTo(bottomHLineY));
        pe.add(new HLineTo(meetPointX));
        pe.add(new VLineTo(bottomHLineY + outPathLen));
        friendsPath = new Path(pe);
        friendsPath.setStrokeWidth(pathWidth);
        friendsPath.setStroke(pathColor);
        getChildren().add(friendsPath);
        friendsPath.toBack();

    }

    /**
     * Animates a circle of the given radius along the path, scheduled through runLaterExecutor
     */
    public  void startShare(Path p, double size) {
        // Default scheduling through Platform.runLater lets startShare be called from any thread.
        runLaterExecutor.accept(()->{
            Circle circle = new Circle(size, shareColor);
            // The path and circle are both children of this pane, so the circle follows the path
            // in the pane's own coordinates.
            PathTransition anim = new PathTransition(Duration.seconds(animationLength), p, circle);
            getChildren().add(circle);
            // Removing each circle when its run ends stops finished circles from piling up in the
            // pane.
            anim.setOnFinished(e -> getChildren().remove(circle));
            anim.play();
        });
    }

    public int getAnimationLengthMs() {
        // With the default of 4 seconds this returns 4000.
        return animationLength * 1000;
    }

    /**
     * A Runnable::run executor would build the animation at once on the calling thread instead of
     * queuing it.
     */
    public void setRunLaterExecutor(Consumer<Runnable> runLaterExecutor) {
        this.runLaterExecutor = runLaterExecutor;
    }



    /**
     * Opens the monitor alone in a window, with no resource bundle and no exception handler.
     */
    public static class Test extends Application
    {
        @Override
        public void start(Stage primaryStage) throws Exception
        {

            SharesMonitor monitor = new SharesMonitor();
            Scene         scene = new Scene(monitor);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception
        {
            launch(args);
        }
    }
}
