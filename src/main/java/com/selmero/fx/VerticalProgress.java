package com.selmero.fx;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;

/**
 * Multi-value progress bar rotated to be shown as a vertical meter
 */
public class VerticalProgress extends Pane {
    public MultiProgressBar progressBar = new MultiProgressBar();
    public ProgressIndicator waitingIndicator = new ProgressIndicator(-1);

    public VerticalProgress() {
        this(30, 150);
    }

    public VerticalProgress(double width, double height) {
        progressBar.setProgress(0);
        progressBar.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        progressBar.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(progressBar);
        // waiting indicator is added on top of progress bar
        getChildren().addAll(waitingIndicator);
        waitingIndicator.setVisible(false);

        prefHeightProperty().addListener((o,v1,v2)->resizeParent());
        prefWidthProperty().addListener((o,v1,v2)->resizeParent());

        setPrefSize(width, height);

    }

    private void resizeParent() {
        progressBar.setPrefSize(getPrefHeight(), getPrefWidth());
        progressBar.getTransforms().setAll(new Translate(0, getPrefHeight()), new Rotate(-90, 0, 0));

        waitingIndicator.setPrefSize(getPrefWidth()/2, getPrefWidth()/2);
        waitingIndicator.setLayoutX((getPrefWidth() - waitingIndicator.getPrefWidth())/2);
        waitingIndicator.setLayoutY((getPrefHeight() - waitingIndicator.getPrefHeight())/2);
    }


    public static class Test extends Application
    {
        @Override
        public void start(Stage primaryStage) throws Exception
        {
            Pane p = new Pane();
            VerticalProgress vp = new VerticalProgress(50, 200);
            vp.progressBar.valuesProperty().addAll(0.1,0.1,0.1,0.1);

            for (int i=0; i <20; i++) {
                vp.progressBar.valuesProperty().add(0.1);
            }

            HBox box = new HBox(vp, new VerticalProgress(100, 200), new VerticalProgress(150, 300));

            Thread adder = new Thread(()->{
                int cnt = 0;
                while (true) {
                    try{Thread.sleep(200);}catch(InterruptedException e){return;}
                    vp.progressBar.valuesProperty().add(0.1);
                }

            });
            adder.setDaemon(true);
            adder.start();

            Scene scene = new Scene(box);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        public static void main(String[] args) throws Exception
        {
            launch(args);
        }
    }
}
