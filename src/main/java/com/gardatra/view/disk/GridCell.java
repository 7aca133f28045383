/*
 * Renders one FileItem as a grid tile in a DynamicTableView: a selection checkbox, a thumbnail or
 * type icon with overlays, the name, and a row of time, resolution, duration and size. createView
 * builds the node tree once per cell and keeps its labels and images in fields. updateItem refills
 * them for each item the reused cell is given, so it must reset everything a previous item could
 * have set. Thumbnails load on a shared static thread pool, and folder sizes may be queued through
 * CountFolderSizeUtils for cells near the visible range.
 */
package com.gardatra.view.disk;

import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.RedirectResolver;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class GridCell extends DynamicTableCell<FileItem> {
    /**
     * Shared by every cell: 50 fixed threads, a 10 s idle timeout and a queue of 550. When the
     * queue is full, DiscardOldestPolicy drops the oldest waiting load, so the most recently
     * requested thumbnails are kept.
     */
    private static ExecutorService exec = new ThreadPoolExecutor(50, 50, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(550), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Holds the thumbnail load started for the current item, or null; updateItem cancels it before
     * reusing the cell.
     */
    ObjectProperty<Task<WeakReference<Image>>> loadingTask = new SimpleObjectProperty<>();
    private DynamicTableView<FileItem> tableView;
    private Label nameText;
    private ImageView imageView;
    private ImageView iconImage;
    private static Image playIcon;
    private static Image folderIcon;
    private static Image apkIcon;
    private static Image zipIcon;
    private static Image appleIcon;
    private static Image linuxIcon;
    private static Image windowsIcon;
    private static Image musicIcon;
    private static Image videoIcon;
    private static Image srtIcon;
    private static Image fileIcon;
    private static Image imageIcon;
    private static Image xlsIcon;
    private static Image pptIcon;
    private static Image encImage;
    private HBox itemInfoBox;
    private Text timeText;
    private Text sizeText;
    private Text resolutionLabel;
    private Text durationLabel;
    private Label progressLabel;
    private Label fileCountLabel;
    private static boolean iconInited=false;
    /**
     * Loads every static icon, shared by all cells, from classpath resources under /images/icons
     * on first use; iconInited makes later calls return at once.
     */
    private void initIcons() {
    	if(iconInited) {
    		return;
    	}
    	encImage = new Image(tableView.getClass().getResourceAsStream("/images/icons/photo_enc.png"));
    	imageIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/photo.png"));
        playIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/play.png"));
        folderIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_folder.png"));
        apkIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_android.png"));
        zipIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_zip.png"));
        linuxIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_linux.png"));
        appleIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_apple.png"));
        windowsIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_windows.png"));
        musicIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_music.png"));
        srtIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_srt.png"));
        fileIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_file.png"));
        xlsIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_xls.png"));
        pptIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_ppt.png"));
        videoIcon = new Image(tableView.getClass().getResourceAsStream("/images/icons/icon_video.png"));
        iconInited = true;
    }
    /**
     * initIcons reads its resources through tableView, so tableView must be assigned first.
     */
    public GridCell(DynamicTableView<FileItem> tableView) {
        this.tableView = tableView;
        initIcons();
    }

    @Override
    protected Node createView() {
        this.setTableView(tableView);
        BorderPane layout = new BorderPane();
        BorderPane.setAlignment(layout, Pos.CENTER_LEFT);
        layout.setPadding(new Insets(0, 10, 0, 10));
        // selected is bound to the cell's selection below, and a bound property cannot be set, so
        // fire, which would toggle it, is replaced with a no-op.
        CheckBox checkBox = new CheckBox() {
            @Override
            public void fire() {
            }
        };
        checkBox.getStyleClass().add("new_checkbox");
        checkBox.selectedProperty().bind(selectedProperty());
        checkBox.setOnAction(event -> event.consume());
        // A click selects the item if the cell is unselected and clears it otherwise. The event is
        // then consumed, so it does not also reach the cell beneath.
        checkBox.setOnMouseClicked(event -> {
            if (!isSelected())
                tableView.getSelectionModel().selectCell(getItem());
            else
                tableView.getSelectionModel().clearSelection(getItem());
            event.consume();
        });
        layout.setTop(checkBox);
        imageView = new ImageView();
        // The thumbnail is scaled to fit a 200 by 113 box with its aspect ratio kept, so a 400x400
        // image shows at 113x113.
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(200);
        imageView.setFitHeight(113);
        StackPane stackPane = new StackPane();
        stackPane.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(imageView);
        iconImage = new ImageView();
        iconImage.setFitWidth(30);
        iconImage.setFitHeight(30);
        StackPane.setAlignment(iconImage, Pos.CENTER);
        // progressLabel sits at the top right and shows either watched progress or an encryption
        // tag, as updateItem decides.
        progressLabel = new Label("");
        progressLabel.setPadding(new Insets(-20, 0, 0, 0));
        progressLabel.setStyle(" -fx-font-size: 0.7em;");
        progressLabel.getStyleClass().add("info");
        StackPane.setAlignment(progressLabel, Pos.TOP_RIGHT);
        stackPane.getChildren().add(iconImage);
        stackPane.getChildren().add(progressLabel);
        // fileCountLabel, at the bottom center, shows a folder's size or an album's item count;
        // updateItem controls its text and visibility.
        fileCountLabel = new Label("");
        fileCountLabel.setPadding(new Insets(0, 0, 0, 0));
        fileCountLabel.setStyle(" -fx-font-size: 13px;");
        fileCountLabel.getStyleClass().add("info");
        fileCountLabel.getStyleClass().add("tag");
        fileCountLabel.getStyleClass().add("medium");
        fileCountLabel.getStyleClass().add("warning");
        StackPane.setAlignment(fileCountLabel, Pos.BOTTOM_CENTER);
        stackPane.getChildren().add(fileCountLabel);
        layout.setCenter(stackPane);
        VBox vBox = new VBox(0);
        vBox.setAlignment(Pos.CENTER);
        nameText = new Label();
        nameText.setTextAlignment(TextAlignment.CENTER);
        nameText.setStyle("-fx-font-size: 1em;");
        nameText.setWrapText(true);
        // Equal min and max heights fix the name area at 55, so tiles keep the same height
        // whatever the name length.
        nameText.setMaxHeight(55);
        nameText.setMinHeight(55);
        vBox.getChildren().add(nameText);
        BorderPane infoPane = new BorderPane();
        infoPane.setPadding(new Insets(5, 0, 0, 0));
        sizeText = new Text("");
        sizeText.getStyleClass().add("info");
        sizeText.setTextAlignment(TextAlignment.RIGHT);
        infoPane.setRight(sizeText);
        itemInfoBox = new HBox(20);
        itemInfoBox.setAlignment(Pos.CENTER_LEFT);
        resolutionLabel = new Text("");
        resolutionLabel.getStyleClass().add("info");
        itemInfoBox.getChildren().add(resolutionLabel);
        durationLabel = new Text("");
        durationLabel.getStyleClass().add("info");
        itemInfoBox.getChildren().add(durationLabel);
        timeText = new Text("");
        timeText.getStyleClass().add("info");
        timeText.setTextAlignment(TextAlignment.CENTER);
        itemInfoBox.getChildren().add(0,timeText);
        
        infoPane.setLeft(itemInfoBox);
        vBox.getChildren().add(infoPane);
        layout.setBottom(vBox);
        return layout;
    }

    @Override
    protected void updateItem(FileItem item) {
    	fileCountLabel.setVisible(false);
    	if("folder".equalsIgnoreCase(item.getType())) {
    		// auto_count_folder defaults to "false", so folder sizes are computed only when the
    		// setting is on.
    		boolean auto_count_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_count_folder","false"));
        	if(auto_count_folder && item.getSize()<=0) {//自动计算文件夹大小
        		// Counting covers indexes from two before the first visible one, not below 0, to
        		// two after the last. With first 10 and last 25, indexes 8 through 27 are queued.
        		int minIndex = Math.max(tableView.getTableViewExtra().getFirstVisibleIndex()-2,0);
        		int maxIndex = tableView.getTableViewExtra().getLastVisibleIndex();
        		if(getIndex()>=minIndex && getIndex()<=(maxIndex+2)) {
        				CountFolderSizeUtils.addTask(item);
        		}
        	}
        	// The text binds to the item's size property, so the label updates when a counted size
        	// arrives later. The binding itself makes the label visible whenever it yields text.
        	fileCountLabel.textProperty().unbind();
        	fileCountLabel.textProperty().bind(
        	Bindings.createObjectBinding(() -> {
                long size = item.sizeProperty().get();
                // An item with an album id shows its size as an item count. Otherwise a size of
                // zero or more is formatted as bytes, and a negative size shows nothing.
                if(StringUtils.isNotEmpty(item.getAlbum_id())){
    	        	   	fileCountLabel.setVisible(true);
    	               return "共 "+size+" 项";
            	}else if(size>=0) {
     	        	   	fileCountLabel.setVisible(true);
     	               return StringUtils.formatFileSize(size);
                }else {
                	return "";
                }
          }, item.sizeProperty()));
    	}else {
    		// Non-folders unbind first, since setting text on a bound property throws.
    		fileCountLabel.textProperty().unbind();
    		fileCountLabel.setText("");
    	}
        // The previous item's thumbnail work is cancelled: cancel is called on any image it
        // produced, then on the task itself, so its success handler cannot put the old thumbnail
        // on this item.
        if(loadingTask.get() != null){
            WeakReference<Image> image = loadingTask.get().getValue();
            if(image!=null && image.get() != null) {
            	image.get().cancel();
            }
            loadingTask.get().cancel();
        }
        loadingTask.set(null);
        if(imageView.getImage() != null)
            imageView.setImage(null);
        // showTime stays true only for non-folders with no duration and no resolution.
        boolean showTime = true;
        // Checks run in order and the first match wins. The order is folder type, the apk, zip,
        // srt and audio categories, the exe/msi, dmg/pkg and deb/rpm extensions, any thumbnail,
        // spreadsheet and presentation extensions, then video or a plain file icon. So an audio
        // file with a thumbnail shows the music icon.
        if("folder".equalsIgnoreCase(item.getType())){
            imageView.setImage(folderIcon);
            showTime = false;
        }else if("apk".equalsIgnoreCase(item.getCategory())){
            imageView.setImage(apkIcon);
        }else if("zip".equalsIgnoreCase(item.getCategory())){
            imageView.setImage(zipIcon);
        }else if("srt".equalsIgnoreCase(item.getCategory())){
            imageView.setImage(srtIcon);
        }else if("audio".equalsIgnoreCase(item.getCategory())){
            imageView.setImage(musicIcon);
        }else if("exe".equalsIgnoreCase(item.getFile_ext()) || "msi".equalsIgnoreCase(item.getFile_ext())){
            imageView.setImage(windowsIcon);
        }else if("dmg".equalsIgnoreCase(item.getFile_ext()) ||"pkg".equalsIgnoreCase(item.getFile_ext())){
            imageView.setImage(appleIcon);
        }else if("deb".equalsIgnoreCase(item.getFile_ext()) || "rpm".equalsIgnoreCase(item.getFile_ext())){
            imageView.setImage(linuxIcon);
        }else if(StringUtils.isNotEmpty(item.getThumbnail())){
        	// A description starting with either prefix gives the encrypted placeholder, and no
        	// thumbnail is requested.
        	String description = item.getDescription();
        	int encryption_mode = 0;
        	if(StringUtils.isEmpty(description)) {
        		encryption_mode = 0;
        	}else if( description.startsWith("woniuEncrypt1")) {
        		encryption_mode = 1;
        	}else if(description.startsWith("woniuEncrypt2")) {
        		encryption_mode = 2;
        	}
        	if(encryption_mode>0) {
                imageView.setImage(encImage);
        	}else if(item.getImage()!=null) {
        		imageView.setImage(item.getImage());
            }else {
            	imageView.setImage(imageIcon);
            	  //自己的线程池
                 Task<WeakReference<Image>> task = new Task<WeakReference<Image>>() {
                     @Override
                     public WeakReference<Image> call() {
                         try {
                        	 // Runs on a pool thread. It resolves redirects for the thumbnail URL
                        	 // and builds the Image from the result; an image in error state
                        	 // yields null.
                        	 Image image = new Image(RedirectResolver.resolveRedirects(item.getThumbnail()));
                        	 if(image.isError()) {
                        		 return null;
                        	 }
                             // Only a weak reference is returned, so the image may be collected
                             // before the success handler reads it; the handler checks for that.
                             return new WeakReference<>(image);
                         } catch (Exception e) {
                             e.printStackTrace();
                             return null;
                         }
                     }
                 };
                 loadingTask.set(task);
                 // onSucceeded runs on the JavaFX application thread, so it may set imageView
                 // directly.
                 task.setOnSucceeded(e -> {
                	 WeakReference<Image> image = task.getValue();
                	 if(image!=null && image.get() !=null) {
                    	 imageView.setImage(image.get());
                     }
                 });
                exec.submit(task);
            }
        }else if("xls".equalsIgnoreCase(item.getFile_ext()) ||"xlsx".equalsIgnoreCase(item.getFile_ext())
        		 ||"csv".equalsIgnoreCase(item.getFile_ext()) ||"xlt".equalsIgnoreCase(item.getFile_ext())
        		  ||"xltx".equalsIgnoreCase(item.getFile_ext()) ||"et".equalsIgnoreCase(item.getFile_ext())
        		   ||"xlsm".equalsIgnoreCase(item.getFile_ext()) ||"xltm".equalsIgnoreCase(item.getFile_ext())){
            imageView.setImage(xlsIcon);
        }else if("ppt".equalsIgnoreCase(item.getFile_ext()) ||"pptx".equalsIgnoreCase(item.getFile_ext())){
            imageView.setImage(pptIcon);
        }else{
            if(item.getCategory().equalsIgnoreCase("video")) {
                imageView.setImage(videoIcon);
            }else {
                imageView.setImage(fileIcon);
            }
        }
        // Clearing the overlay for non-video items removes a play icon left by a previous item.
        if("video".equalsIgnoreCase(item.getCategory())){
            iconImage.setImage(playIcon);
        }else{
            iconImage.setImage(null);
        }

        nameText.setText(item.getName());
        timeText.setText(item.getUpdated_at());
        // Only files show a byte size here; folders show theirs through fileCountLabel.
        if("file".equalsIgnoreCase(item.getType())) {
        	sizeText.setText(StringUtils.formatFileSize(item.getSize()));
        }else {
        	sizeText.setText("");
        }
        // Text, visibility and tag styles are reset because a reused cell may still carry them
        // from an encrypted or partly watched item.
        progressLabel.setText("");
        progressLabel.setVisible(false);
        progressLabel.getStyleClass().removeAll("tag", "medium", "warning");
        // An item with watched progress gets the text-subtle style only outside the table with id
        // "history", and only when mark_seen, default "true", is on.
        boolean checkHistory = !"history".equalsIgnoreCase(tableView.getTable_id()) &&
       	 "true".equalsIgnoreCase(BaseViewModel.getSetting("mark_seen","true"));
        nameText.getStyleClass().remove("text-subtle");
        
        if(item.getDuration()>0) {
           	showTime = false;
           	// Duration is in seconds and formatMillis takes milliseconds. For example, 90 becomes
           	// 90000.
           	durationLabel.setText(StringUtils.formatMillis(item.getDuration()*1000));
        	HistoryRecord historyRecord = item.checkHistoryRecord();
           	if(historyRecord.getElapsed()>0) {
           		// Multiplying by 1.0f makes the division floating point, so elapsed 45 of duration
           		// 90 gives 50.0%.
           		String progress= String.format("%.1f",(historyRecord.getElapsed()*1.0f/item.getDuration()*100.0f))+"%";
           		progressLabel.setText("已观看 "+progress);
           		progressLabel.setVisible(true);
           		if(checkHistory) {
           			nameText.getStyleClass().add("text-subtle");
           		}
           	}
        }else {
        	durationLabel.setText("");
        }
        if(StringUtils.isNotEmpty(item.getResolution())) {
        	showTime = false;
        	resolutionLabel.setText(item.getResolution());
        }else {
        	resolutionLabel.setText("");
        }
        // timeText is removed before the optional re-add because adding a node that is already a
        // child throws. Re-inserting it at index 0 keeps it ahead of resolution and duration.
        itemInfoBox.getChildren().remove(timeText);
        if(showTime) {
            itemInfoBox.getChildren().add(0,timeText);
        }
        // These checks come last, so for an encrypted item the tag text replaces any
        // watched-progress text set above.
        String description = item.getDescription();
        if(StringUtils.isNotEmpty(description)) {
            if(description.startsWith("woniuEncrypt1")){
            	progressLabel.getStyleClass().add("tag");
            	progressLabel.getStyleClass().add("medium");
            	progressLabel.getStyleClass().add("warning");
                progressLabel.setText("加密");
                progressLabel.setVisible(true);
            }else if(description.startsWith("woniuEncrypt2")){
            	progressLabel.getStyleClass().add("tag");
            	progressLabel.getStyleClass().add("medium");
            	progressLabel.getStyleClass().add("warning");
                progressLabel.setText("私密");
                progressLabel.setVisible(true);
            }
        }
    }
}
