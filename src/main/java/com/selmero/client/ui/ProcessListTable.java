package com.selmero.client.ui;

import javafx.scene.control.skin.TableHeaderRow;
import com.selmero.client.util.ClientUtils;
import com.selmero.client.util.ProcessList;

import java.io.IOException;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Skin;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.apache.commons.lang3.tuple.Pair;
import org.fxmisc.easybind.EasyBind;
import org.fxmisc.easybind.monadic.MonadicBinding;

public class ProcessListTable extends TableView<ProcessList.ProcessView> {

    ProcessList.ProcessTracker processTracker;

    public final BooleanProperty detailed = new SimpleBooleanProperty();

    TableColumn<ProcessList.ProcessView, Long> pidCol;

    // the header's own sizes until the brief view hides it
    double maxHeightHeader = Region.USE_COMPUTED_SIZE;
    double minHeightHeader = Region.USE_COMPUTED_SIZE;
    double prefHeightHeader = Region.USE_COMPUTED_SIZE;

    MonadicBinding<Boolean> showingProperty;
    MonadicBinding<Pair<? extends Skin<?>, Boolean>> binding;

    public ProcessListTable(boolean detailed) {
        super();

        setEditable(true);

        processTracker = ProcessList.processTracker;

        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        setStyle(
            "-fx-table-cell-border-color: transparent;"
        );

        pidCol = new TableColumn<>("PID");
        TableColumn<ProcessList.ProcessView, ImageView> iconCol = new TableColumn<>("");
        TableColumn<ProcessList.ProcessView, String> exeCol = new TableColumn<>("Name");
        TableColumn<ProcessList.ProcessView, String> pathCol = new TableColumn<>("Path");

        binding = EasyBind.combine(skinProperty(), this.detailed, (s, d) -> Pair.of(s, d));
        binding.addListener((observable, oldValue, newValue) -> {
            if (newValue.getLeft() != null) {
                TableHeaderRow headerRow = (TableHeaderRow) lookup("TableHeaderRow");
                if (newValue.getRight()) {

                    pidCol.setVisible(true);

                    ObservableList<ProcessList.ProcessView> sortedProcesses = new SortedList<>(processTracker.processes, (p1, p2) -> {
                        if (p1.isSystem() != p2.isSystem()) {
                            return p1.isSystem() ? 1 : -1;
                        }
                        return p1.getExePath().compareTo(p2.getExePath());
                    });

                    setItems(sortedProcesses);

                    headerRow.setMaxHeight(maxHeightHeader);
                    headerRow.setMinHeight(minHeightHeader);
                    headerRow.setPrefHeight(prefHeightHeader);
                    headerRow.setVisible(true);
                } else {

                    pidCol.setVisible(false);

                    setItems(new SortedList<>(ClientUtils.convertSetToList(processTracker.programs), (p1, p2) -> p1.getExePath().compareTo(p2.getExePath())));

                    maxHeightHeader = headerRow.getMaxHeight();
                    minHeightHeader = headerRow.getMinHeight();
                    prefHeightHeader = headerRow.getPrefHeight();
                    headerRow.setMaxHeight(0);
                    headerRow.setMinHeight(0);
                    headerRow.setPrefHeight(0);
                    headerRow.setVisible(false);
                }
            }
        });

        pidCol.setMinWidth(50);
        pidCol.setStyle(
            "-fx-alignment: CENTER-RIGHT;"
        );

        iconCol.setMinWidth(36);
        iconCol.setStyle(
            "-fx-alignment: CENTER;"
        );

        exeCol.setMinWidth(200);

        pathCol.setMaxWidth(10000000);

        pidCol.setCellValueFactory(new PropertyValueFactory<>("pid"));
        iconCol.setCellValueFactory(cellData -> cellData.getValue().getIcon());
        exeCol.setCellValueFactory(new PropertyValueFactory<>("exeName"));
        pathCol.setCellValueFactory(new PropertyValueFactory<>("exePath"));

        getColumns().addAll(pidCol, iconCol, exeCol, pathCol);

        showingProperty = ClientUtils.getShowingProperty(this);
        showingProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                processTracker.start();
            } else {
                processTracker.stop();
            }
        });

        setDetailed(detailed);
    }

    public boolean isDetailed() {
        return detailed.get();
    }

    public void setDetailed(boolean detailed) {
        this.detailed.setValue(detailed);
    }

    public static class App extends Application {

        @Override
        public void start(Stage stage) {
            Scene scene = new Scene(new Group());
            stage.setTitle("Table View Sample");
            stage.setWidth(1000);
            stage.setHeight(800);

            ProcessListTable table = new ProcessListTable(false);

            Button button = new Button("Details");
            button.setOnAction(h -> {
                table.setDetailed(!table.isDetailed());
            });

            BorderPane bp = new BorderPane(table, button, null, null, null);
            scene.setRoot(bp);

            stage.setScene(scene);
            stage.show();
        }

        public static void main(String[] args) throws IOException {
            launch(args);
        }
    }

}
