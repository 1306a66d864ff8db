package com.selmero.client.ui;

import javafx.scene.control.skin.TableHeaderRow;
import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.util.ClientUtils;
import com.selmero.client.util.ProcessList;
import com.selmero.common.util.NoObfuscate;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class SmartSettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SmartSettingsController.class);
    public ComboBox<String> idleMinutesCombo;
    public Slider workAllSlider;
    public Slider idleAllSlider;
    public Label workCpuLabel, workGpuLabel;
    public Slider workCpuSlider, workGpuSlider;
    public Label idleCpuLabel, idleGpuLabel;
    public Slider idleCpuSlider, idleGpuSlider;

    public TableView<ExcludeProgramItem> excludeProgramTable;

    private Stage dialog;

    ObservableList<ExcludeProgramItem> excludedItems = FXCollections.observableArrayList();
    ProcessList.ProcessTracker processTracker = ProcessList.processTracker;


    @FXML
    private void initialize() {
        logger.info("UI: initialize");
        idleMinutesCombo.getItems().addAll("1", "2", "3", "5", "10", "20", "30");

        List<ExcludeProgramItem> excludeProgramList = WorldManager.getInstance().noIdlePrograms.stream().map(path -> new ExcludeProgramItem(path)).collect(Collectors.toList());
        excludedItems.addAll(excludeProgramList);


        TableColumn<ExcludeProgramItem,ImageView> iconCol = new TableColumn("");
        TableColumn<ExcludeProgramItem,String> exeCol = new TableColumn("Path");
        TableColumn<ExcludeProgramItem,Button> delCol = new TableColumn("Delete");
        iconCol.setMinWidth(36);
        iconCol.setStyle("-fx-alignment: CENTER;");
        exeCol.setMaxWidth(10000000);
        iconCol.setCellValueFactory(cellData -> cellData.getValue().icon);
        exeCol.setCellValueFactory(cellData -> cellData.getValue().pathString);
        exeCol.setStyle( "-fx-alignment: CENTER-LEFT;");
        delCol.setCellValueFactory(cellData -> cellData.getValue().deleteButton);
        delCol.setStyle( "-fx-alignment: CENTER;");
        delCol.setMinWidth(70);

        exeCol.setCellFactory(column -> new TableCell<ExcludeProgramItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                setTextFill(Color.BLACK);
                if (item != null && item.contains("(Running)"))
                    setTextFill(Color.GREEN.darker());
                if (item != null && item.contains("(Not found)"))
                    setTextFill(Color.RED.darker());
                setText(item);
            }
        });

        excludeProgramTable.setColumnResizePolicy( TableView.CONSTRAINED_RESIZE_POLICY );
        excludeProgramTable.setStyle("-fx-table-cell-border-color: transparent;");
        excludeProgramTable.getColumns().addAll(iconCol, exeCol, delCol);
        excludeProgramTable.setItems(excludedItems);
        excludeProgramTable.skinProperty().addListener((observable, oldSkin, newSkin) -> {
            TableHeaderRow headerRow = (TableHeaderRow) excludeProgramTable.lookup("TableHeaderRow");
            headerRow.setMaxHeight(5);
            headerRow.setMinHeight(5);
            headerRow.setPrefHeight(5);
            headerRow.setVisible(false);
        });

        excludeProgramTable.setSelectionModel(null);

        processTracker.start();


        PlanSchedule plan = WorldManager.getInstance().getStorage().get().smartMiningPlan;

        if (plan.defaultPlan.smart.idleSeconds >= 60) {
            idleMinutesCombo.setValue("" + plan.defaultPlan.smart.idleSeconds / 60);
        }
        else {
            idleMinutesCombo.setValue("" + (plan.defaultPlan.smart.idleSeconds / 60.0));
        }
        workAllSlider.setValue(plan.defaultPlan.smart.nonIdlePower.getCpu() * 100);
        workCpuSlider.setValue(plan.defaultPlan.smart.nonIdlePower.getCpu() * 100);
        workGpuSlider.setValue(plan.defaultPlan.smart.nonIdlePower.getGpu(0) * 100);
        idleAllSlider.setValue(plan.defaultPlan.smart.idlePower.getCpu() * 100);
        idleCpuSlider.setValue(plan.defaultPlan.smart.idlePower.getCpu() * 100);
        idleGpuSlider.setValue(plan.defaultPlan.smart.idlePower.getGpu(0) * 100);

        if (plan.defaultPlan.smart.nonIdlePower.getCpu() != plan.defaultPlan.smart.nonIdlePower.getGpu(0) ||
                plan.defaultPlan.smart.idlePower.getCpu() != plan.defaultPlan.smart.idlePower.getGpu(0)) {
            showCpuGpuClicked(null);
        }
        else {
            // make simplified UI work
            workCpuSlider.valueProperty().bind(workAllSlider.valueProperty());
            workGpuSlider.valueProperty().bind(workAllSlider.valueProperty());

            idleCpuSlider.valueProperty().bind(idleAllSlider.valueProperty());
            idleGpuSlider.valueProperty().bind(idleAllSlider.valueProperty());
        }
        logger.info("UI: initialize: complete");
    }

    public void showCpuGpuClicked(ActionEvent actionEvent) {
        logger.info("UI: showCpuGpuClicked");
        this.workCpuLabel.setVisible(true);
        this.workGpuLabel.setVisible(true);
        this.workCpuSlider.setVisible(true);
        this.workGpuSlider.setVisible(true);
        this.idleCpuLabel.setVisible(true);
        this.idleGpuLabel.setVisible(true);
        this.idleCpuSlider.setVisible(true);
        this.idleGpuSlider.setVisible(true);
        this.workAllSlider.disableProperty().set(true);
        this.idleAllSlider.disableProperty().set(true);

        workCpuSlider.valueProperty().unbind();
        workGpuSlider.valueProperty().unbind();
        idleCpuSlider.valueProperty().unbind();
        idleGpuSlider.valueProperty().unbind();
    }

    public void cancelClicked(ActionEvent actionEvent) {
        logger.info("UI: cancelClicked");
        close();
    }

    public void okClicked(ActionEvent actionEvent) {
        logger.info("UI: okClicked");
        try {
            logger.info("Creating new mining plan");
            PlanSchedule newPlan = new PlanSchedule();
            newPlan.schedulePlans = WorldManager.getInstance().getMiningPlan().schedulePlans;
            newPlan.defaultPlan = new MiningPlan();
            newPlan.defaultPlan.smart = new MiningPlan.Smart();
            newPlan.defaultPlan.smart.idleSeconds = (int)(60.0*Double.parseDouble(idleMinutesCombo.getEditor().getText()));
            newPlan.defaultPlan.smart.nonIdlePower = new MiningPlan.Power(workCpuSlider.getValue()/100.0, workGpuSlider.getValue()/100.0);
            newPlan.defaultPlan.smart.idlePower = new MiningPlan.Power(idleCpuSlider.getValue()/100.0, idleGpuSlider.getValue()/100.0);

            WorldManager.getInstance().getStorage().get().smartMiningPlan = newPlan;
            WorldManager.getInstance().getStorage().save();
            if (WorldManager.getInstance().getMiningPlan().isSmart()) {
                WorldManager.getInstance().setNewMiningPlan(newPlan);
            }
            List<String> excluded = excludedItems.stream().map(item -> item.path).collect(Collectors.toList());
            WorldManager.getInstance().noIdlePrograms.setAll(excluded);
            logger.info("UI: okClicked: New mining plan set up");
        } catch (Exception e) {
            logger.error("UI: Problem creating new mining plan", e);
        }
        close();
    }

    private void close() {
        processTracker.stop();
        dialog.close();
    }

    public void setDialog(Stage dialog) {
        this.dialog = dialog;
    }

    private void addExcludePath(File path) throws IOException {

        ExcludeProgramItem item = new ExcludeProgramItem(path.getAbsoluteFile().getCanonicalPath());
        excludedItems.remove(item);
        excludedItems.add(item);

    }

    public void addFromFileAction(ActionEvent actionEvent) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Executables", "*.exe"));
        fileChooser.setTitle(MainApp.getResource("smart.tab.exclude.chooseExeTitle"));
        String lastFileDir = WorldManager.getInstance().getStorage().get().lastFileDir;
        fileChooser.setInitialDirectory(lastFileDir == null ? null : new File(lastFileDir));
        List<File> files = fileChooser.showOpenMultipleDialog(dialog.getOwner());
        if (files == null)
            return;
        for (File file: files) {
            WorldManager.getInstance().getStorage().save(r -> r.lastFileDir = file.getParent());
            addExcludePath(file);
        }
    }

    public void addFolderClicked(ActionEvent actionEvent) throws IOException {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(MainApp.getResource("smart.tab.exclude.chooseFolderTitle"));
        String lastFileDir = WorldManager.getInstance().getStorage().get().lastFileDir;
        directoryChooser.setInitialDirectory(lastFileDir == null ? null : new File(lastFileDir));
        File file = directoryChooser.showDialog(dialog.getOwner());
        if (file == null)
            return;

        WorldManager.getInstance().getStorage().save(r -> r.lastFileDir = file.getParent());
        addExcludePath(file);
    }

    public void addFromProcessesAction(ActionEvent actionEvent) {
        logger.info("UI: addFromProcessesAction");
        try {
            FXMLLoader loader = MainApp.createLoader("ExcludeProcess.fxml");

            BorderPane rootLayout = loader.load();

            Stage dialog = new Stage();
            dialog.setScene(new Scene(rootLayout));

            ExcludeProcessController ctrl = loader.getController();
            ctrl.setDialog(dialog);

            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(this.dialog.getScene().getWindow());
            dialog.showAndWait();

            if (ctrl.getSelected() != null) {
                addExcludePath(new File(ctrl.getSelected()));
            }
            logger.info("UI: addFromProcessesAction:done");
        } catch (IOException e) {
            logger.error("UI: addFromProcessesAction", e);
            throw new RuntimeException(e);
        }
    }

    public class ExcludeProgramItem {
        public String path;
        public StringProperty pathString = new SimpleStringProperty();
        public ObjectProperty<ImageView> icon = new SimpleObjectProperty<>();
        public ObjectProperty<Button> deleteButton = new SimpleObjectProperty(new Button("Delete"));
        public boolean exist;
        public BooleanProperty isRunning = new SimpleBooleanProperty();

        public ExcludeProgramItem(String path) {
            this.path = path;
            this.exist = new File(path).canRead();
            ClientUtils.getExeImage(path).thenAccept(i -> FXUtils.runLater(() -> this.icon.setValue(new ImageView(i))));
            deleteButton.get().setOnAction(event -> {
                excludedItems.remove(this);
            });
            isRunning.bind(Bindings.createBooleanBinding(() ->
                    SmartSettingsController.this.processTracker.processes.stream().anyMatch(
                            r -> r.getExePath().startsWith(path)), SmartSettingsController.this.processTracker.processes));
            pathString.bind(Bindings.createStringBinding(() ->
                    path + (!this.exist ? " (Not found)" : isRunning.get() ? " (Running)" : ""), isRunning));
        }

        @Override
        public boolean equals(Object obj) {
            return this.path.equals(((ExcludeProgramItem)obj).path);
        }
    }

}
