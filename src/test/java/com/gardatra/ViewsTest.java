/*
 * JavaFX tests of the program's windows, run through ModalPanes.onFx against the TestServer.
 * Start-up shows the login view, a hidden CustomScene leaves the existScenes registry, and
 * selecting each top-level side-menu item puts a view of its own into the content scroll pane.
 */
package com.gardatra;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatra.view.BaseViewModel;
import com.gardatra.view.CustomScene;
import com.gardatra.view.main.MainView;
import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.main.Menu;

import de.saxsys.mvvmfx.FluentViewLoader;
import com.gardatra.utils.DefaultNotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ViewsTest {

    @Test
    void startShowsTheBorderlessWindowWithTheLoginView() throws Exception {
        TestServer.get();
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            // start must run on the FX thread, so it is called inside onFx on a fresh stage.
            new AppUI().start(s);
            return s;
        });
        assertTrue(stage.isShowing());
        // Finding #loginPane in the scene shows that the login view is what start loaded.
        assertNotNull(stage.getScene().lookup("#loginPane"));
        onFx(() -> {
            stage.hide();
            return null;
        });
        // the window is closed: what it subscribed to goes with it, so no later test's message reloads it
        BaseViewModel.MsgCenter = new DefaultNotificationCenter();
    }

    @Test
    void aClosedWindowLetsGoOfItsThemedScene() throws Exception {
        TestServer.get();
        CustomScene scene = onFx(() -> {
            Stage stage = new Stage();
            CustomScene s = new CustomScene(new StackPane(), 200, 100);
            stage.setScene(s);
            stage.show();
            // Shown and hidden in the same FX call; the assertion below expects hiding alone to
            // remove the scene from existScenes.
            stage.hide();
            return s;
        });
        assertFalse(CustomScene.existScenes.contains(scene));
    }

    @Test
    @SuppressWarnings("unchecked")
    void everySideMenuScreenOpens() throws Exception {
        // MainView is loaded only after a user is signed in.
        TestServer.signIn();
        Parent main = onFx(() -> FluentViewLoader.fxmlView(MainView.class).load().getView());
        TreeView<Menu> menu = (TreeView<Menu>) main.lookup("#side-tree");
        // The content area is told apart from other scroll panes by its CustomScrollPane type.
        ScrollPane content = (ScrollPane) main.lookupAll(".scroll-pane").stream()
                .filter(n -> n instanceof CustomScrollPane).findFirst().orElseThrow();
        Set<Object> shown = new HashSet<>();
        // Walks a copy of the root's children, so the loop does not depend on that list staying
        // unchanged while screens open.
        for (TreeItem<Menu> item : new ArrayList<>(menu.getRoot().getChildren())) {
            Object view = onFx(() -> {
                menu.getSelectionModel().select(item);
                return content.getContent();
            });
            // Each item must yield non-null content not seen before; a repeat means two items show
            // the same view, and the item's title is the failure message.
            assertTrue(view != null && shown.add(view), item.getValue().getTitle());
        }
    }
}
