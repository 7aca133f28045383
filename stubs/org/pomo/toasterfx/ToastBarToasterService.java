// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls. Toasts are shown with ControlsFX Notifications.
package org.pomo.toasterfx;

import java.util.List;

import javafx.application.Platform;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.pomo.toasterfx.component.SimpleListToastSupplier;
import org.pomo.toasterfx.model.ToastParameter;
import org.pomo.toasterfx.model.impl.ToastTypes;

public class ToastBarToasterService {

    private static final List<String> DARK_THEME_STYLESHEETS = List.of("toasterfx-dark");

    private ToastParameter defaultToastParameter = ToastParameter.builder().timeout(Duration.seconds(3)).build();
    private ToasterFactory toasterFactory;
    private MultiToastFactory multiToastFactory;

    public void setDefaultToastParameter(ToastParameter defaultToastParameter) {
        this.defaultToastParameter = defaultToastParameter;
    }

    public void initialize() {
        toasterFactory = new ToasterFactory();
        multiToastFactory = new MultiToastFactory();
    }

    /** Notifications are independent popups; nothing stays open to release. */
    public void destroy() {
    }

    public ToasterFactory getToasterFactory() {
        return toasterFactory;
    }

    public MultiToastFactory getMultiToastFactory() {
        return multiToastFactory;
    }

    /** Marker sheets: while the factory's stylesheets hold them, toasts use the dark style. */
    public List<String> getDarkThemeStylesheets() {
        return DARK_THEME_STYLESHEETS;
    }

    public void bomb(String title, String message, ToastTypes type) {
        boolean dark = toasterFactory.getStylesheets().containsAll(DARK_THEME_STYLESHEETS);
        Platform.runLater(() -> {
            Notifications n = Notifications.create().title(title).text(message).hideAfter(defaultToastParameter.getTimeout());
            if (dark) {
                n.darkStyle();
            }
            switch (type) {
                case FAIL -> n.showError();
                case WARN -> n.showWarning();
                case INFO -> n.showInformation();
                case SUCCESS -> n.show();
            }
        });
    }

    public static class MultiToastFactory {
        private final SimpleListToastSupplier multiToastSupplier = new SimpleListToastSupplier();

        public SimpleListToastSupplier getMultiToastSupplier() {
            return multiToastSupplier;
        }
    }
}
