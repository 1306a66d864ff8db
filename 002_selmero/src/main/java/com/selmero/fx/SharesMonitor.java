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

    public VerticalProgress gpuProgress;
    public VerticalProgress cpuProgress;
    public VerticalProgress devicesProgress;
    public VerticalProgress friendsProgress;
    public Question questionGPU;
    public Question questionCPU;
    public Question questionDevices;
    public Question questionFriends;
    public Path gpuPath;
    public Path cpuPath;
    public Path devicesPath;
    public Path friendsPath;
    public Label cpuLabel;
    public Label gpuLabel;


    private int animationLength = 4;
    private int vPathBarDistance = 20;
    private int bottomHLineDistance = 20;
    private int outPathLen = 20;
    private Color pathColor = Color.valueOf("#55add0ff");
    private Color shareColor = Color.valueOf("#55add0");
    private double pathWidth = 0.5;

    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            SharesMonitor monitor = new SharesMonitor();
            Scene scene = new Scene(monitor);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception {
            launch(args);
        }
    }

    public SharesMonitor() {
        this(null);
    }

    public SharesMonitor(ResourceBundle resourceBundle) {
        this(resourceBundle, null);
    }

    public SharesMonitor(ResourceBundle resourceBundle, Consumer<Throwable> exceptionHandler) {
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

    private Consumer<Throwable> exceptionHandler;

    private Consumer<Runnable> runLaterExecutor = r -> Platform.runLater(r);

    @FXML
    public void initialize() {
        gpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        cpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        devicesProgress.progressBar.setExceptionHandler(exceptionHandler);
        friendsProgress.progressBar.setExceptionHandler(exceptionHandler);
        double bottomHLineY = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight() + bottomHLineDistance;
        double meetPointX = devicesProgress.getLayoutX() + 20;

        {
            double x = gpuProgress.getLayoutX();
            double y = gpuProgress.getLayoutY() + gpuProgress.getPrefHeight()/4;
            List<PathElement> pe = new ArrayList<>();
            pe.add(new MoveTo(x, y));
            pe.add(new HLineTo(x - vPathBarDistance));
            pe.add(new VLineTo(bottomHLineY));
            pe.add(new HLineTo(meetPointX));
            pe.add(new VLineTo(bottomHLineY + outPathLen));
            gpuPath = new Path(pe);
            gpuPath.setStrokeWidth(pathWidth);
            gpuPath.setStroke(pathColor);
            getChildren().add(gpuPath);
            gpuPath.toBack();
        }

        {
            double x = cpuProgress.getLayoutX();
            double y = cpuProgress.getLayoutY() + cpuProgress.getPrefHeight()/4;
            List<PathElement> pe = new ArrayList<>();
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
        }

        {
            double x = devicesProgress.getLayoutX();
            double y = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight()/4;
            List<PathElement> pe = new ArrayList<>();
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
        }

        {
            double x = friendsProgress.getLayoutX();
            double y = friendsProgress.getLayoutY() + friendsProgress.getPrefHeight()/4;
            List<PathElement> pe = new ArrayList<>();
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
    }

    public void startShare(Path p, double size) {
        runLaterExecutor.accept(() -> {
            Circle circle = new Circle(size, shareColor);
            PathTransition anim = new PathTransition(Duration.seconds(animationLength), p, circle);
            getChildren().add(circle);
            anim.setOnFinished(event -> getChildren().remove(circle));
            anim.play();
        });
    }

    public int getAnimationLengthMs() {
        return animationLength * 1000;
    }

    public void setRunLaterExecutor(Consumer<Runnable> runLaterExecutor) {
        this.runLaterExecutor = runLaterExecutor;
    }
}
