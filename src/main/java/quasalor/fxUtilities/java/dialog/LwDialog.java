/*
 * Builds a small window-modal dialog from a type code and shows it on its own stage owned by the
 * caller's stage. The constructor picks a header glyph for the passive types and runs
 * initPassiveDialog, which creates the header, the content label and a button strip holding one OK
 * button that requests a close. Every later setter changes those same shared widgets, so the
 * header, content and button setters need a type whose constructor case builds them. The stage's
 * size floor follows the pane's preferred size through the setPrefSize override.
 */
package quasalor.fxUtilities.java.dialog;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import quasalor.utilities.logger.LwLogger;

/**
 * A Pane whose single child is a vertical container; the stage it is meant to appear in is kept in
 * lwStage.
 */
public class LwDialog extends Pane {

    /**
     * Dialog type codes for the constructor; only INFO, WARNING, ERROR, EXCEPTION and
     * CONFIRMATIONAL build any widgets, while the others leave the container empty.
     */
    public static final int CUSTOM_TYPE = 0;
    public static final int INFO_TYPE = 1;
    public static final int WARNING_TYPE = 2;
    public static final int ERROR_TYPE = 3;
    public static final int EXCEPTION_TYPE = 4;
    public static final int CONFIRMATIONAL_TYPE = 5;
    public static final int MULTIACTION_TYPE = 6;
    public static final int TEXT_INPUT_TYPE = 7;
    public static final int CHOICE_TYPE = 8;
    public static final int LOGIN_TYPE = 9;

    /**
     * Option codes for setOptionType; each maps to one or two labelled buttons.
     */
    public static final int YES_NO_OPTION = 1;
    public static final int OK_CANCEL_OPTION = 2;
    public static final int OK_OPTION = 3;
    public static final int CANCEL_OPTION = 4;
    public static final int YES_OPTION = 5;
    public static final int NO_OPTION = 6;

    /**
     * Icon codes for setHeaderIcon; EXCEPTION_ICON shows the same glyph and style as WARNING_ICON.
     */
    public static final int ERROR_ICON = 1;
    public static final int WARNING_ICON = 2;
    public static final int EXCEPTION_ICON = 3;
    public static final int INFO_ICON = 4;
    public static final int QUESTION_ICON = 5;
    public static final int CONFIRM_ICON = 6;

    private static final String errorIcoPath = "/img/errorIcon.png";
    private static final String warningIcoPath = "/img/warningIcon.png";
    private static final String okIcoPath = "/img/okIcon.png";

    private static final FontAwesomeIcon errorIco = FontAwesomeIcon.TIMES_CIRCLE;
    private static final FontAwesomeIcon warningIco = FontAwesomeIcon.STOP_CIRCLE;
    private static final FontAwesomeIcon infoIco = FontAwesomeIcon.INFO_CIRCLE;
    private static final FontAwesomeIcon questionIco = FontAwesomeIcon.QUESTION_CIRCLE;
    private static final FontAwesomeIcon confirmIco = FontAwesomeIcon.CHECK_CIRCLE;

    private Stage ownerStage;
    private Stage lwStage;

    private VBox container;
    private HBox header;
    private ImageView iconHolder;
    private Label fontAwesomeIcon;
    private Label headerText;
    private FlowPane content;
    private Label contentText;
    private HBox buttonStrip;

    /**
     * Buttons in strip order, so the index used by setButtonListener and setButtonPrefWidth is the
     * button's position; YES_NO_OPTION puts YES at 0 and NO at 1.
     */
    private ArrayList<Button> buttons;

    /*
     * This is a shortcut default constructor. It will display INFO_TYPE dialog.
     */
    public LwDialog(Stage owner) {
        this(INFO_TYPE, owner);
    }

    public LwDialog(int type, Stage owner) {
        ownerStage = owner;

        // The 10 is the vertical gap between the header, content and button rows.
        container = new VBox(10);
        container.setPadding(new Insets(10,10,10,10));

        // For CUSTOM_TYPE and types 6 to 9 no header, content, strip or button list is created and
        // those fields stay null.
        switch (type) {
            case CUSTOM_TYPE:
                break;
            case INFO_TYPE:
                initPassiveDialog(infoIco);
                break;
            case WARNING_TYPE:
                initPassiveDialog(warningIco);
                break;
            case ERROR_TYPE:
                initPassiveDialog(errorIco);
                break;
            // An exception dialog reuses the warning glyph.
            case EXCEPTION_TYPE:
                initPassiveDialog(warningIco);
                break;
            case CONFIRMATIONAL_TYPE:
                initPassiveDialog(confirmIco);
                break;
            case MULTIACTION_TYPE:
                break;
            case TEXT_INPUT_TYPE:
                break;
            case CHOICE_TYPE:
                break;
            case LOGIN_TYPE:
                break;
            default:
                // Reached for any code outside 0 to 9, before the stage is created.
                throw new IllegalArgumentException("There is no such dialog type supported");
        }

        this.getChildren().add(container);
        this.getStyleClass().add("lw-background-grey");
        // WINDOW_MODAL blocks input to the owner window while this stage is showing; initOwner and
        // initModality must run before the stage is first shown.
        lwStage = new Stage();
        lwStage.initOwner(owner);
        lwStage.initModality(Modality.WINDOW_MODAL);
    }

    /**
     * Builds the header, content and button rows in that order and adds them to the container from
     * top to bottom.
     */
    private void initPassiveDialog(FontAwesomeIcon icon) {
        this.header = new HBox(10);
        fontAwesomeIcon = new Label();
        Text ico = GlyphsDude.createIcon(icon, "40px");
        // The glyph always starts with the info-icon style whatever glyph was passed;
        // setHeaderIcon replaces the graphic and its style later.
        ico.getStyleClass().add("info-icon");

        fontAwesomeIcon.setGraphic(ico);
        headerText = new Label();
        headerText.setPadding(new Insets(10,0,0,10));
        headerText.getStyleClass().add("header-label");

        this.header.getChildren().add(fontAwesomeIcon);
        this.header.getChildren().add(headerText);

        this.content = new FlowPane();
        content.getStyleClass().add("lw-panel");

        contentText = new Label();
        contentText.setPadding(new Insets(5,0,5,0));
        contentText.getStyleClass().add("roboto-light-label");
        this.content.setAlignment(Pos.CENTER);
        this.content.getChildren().add(contentText);

        this.buttonStrip = new HBox(10);
        this.buttonStrip.setAlignment(Pos.BOTTOM_RIGHT);
        // The list must exist before setOptionType, which clears it first.
        this.buttons = new ArrayList<>();

        // Creates the default single OK button at index 0, which the next line wires to
        // closeDialog.
        setOptionType(LwDialog.OK_OPTION);
        setButtonListener(0, event -> closeDialog());

        container.getChildren().add(header);
        container.getChildren().add(content);
        container.getChildren().add(buttonStrip);
    }

    /*
     * This method initializes the modality of the dialog.
     */
    public void initModality(Modality modality) {
        lwStage.initModality(modality);
    }

    /**
     * headerText only exists for types that ran initPassiveDialog.
     */
    public void setHeaderText(String text) {
        this.headerText.setText(text);
    }

    public void setContentText(String text) {
        this.contentText.setText(text);
    }

    /*
     * This method initializes dialog buttons depending on the option type.
     *
     * @note Dialog must have buttons array initialized.
     */
    public void setOptionType(int type) {
        // Both the list and the strip are emptied, so earlier buttons and their handlers are
        // dropped, including the default OK close handler. The new buttons start with no action.
        buttons.clear();
        buttonStrip.getChildren().clear();
        switch(type) {
            case LwDialog.YES_NO_OPTION:
                buttons.add(new Button("YES"));
                buttons.add(new Button("NO"));
                break;
            case LwDialog.OK_CANCEL_OPTION:
                buttons.add(new Button("OK"));
                buttons.add(new Button("CANCEL"));
                break;
            case LwDialog.OK_OPTION:
                buttons.add(new Button("OK"));
                break;
            case LwDialog.CANCEL_OPTION:
                buttons.add(new Button("CANCEL"));
                break;
            case LwDialog.YES_OPTION:
                buttons.add(new Button("YES"));
                break;
            case LwDialog.NO_OPTION:
                buttons.add(new Button("NO"));
                break;
            // The strip has already been cleared at this point, so an unknown code leaves the
            // dialog with no buttons.
            default:
                throw new IllegalArgumentException("There is no such option type supported");
        }

        buttonStrip.getChildren().addAll(buttons);
    }

    /*
     * Function used to set on action listeners on buttons.
     */
    public void setButtonListener(int i, EventHandler<ActionEvent> eventHandler) {
        // An index at or past the number of buttons is ignored silently, and so is a call before
        // any button list exists.
        if (buttons != null && buttons.size() > i) {
            buttons.get(i).setOnAction(eventHandler);
        }
    }

    /*
     * This method is used to set alignment of the button strip.
     */
    public void setButtonAlignment(Pos alignment) {
        if (buttonStrip != null) {
            buttonStrip.setAlignment(alignment);
        } else {
            throw new IllegalStateException("Button strip is not initialized yet");
        }
    }

    /*
     * This method is used to set a preferred width of the buttons.
     */
    public void setButtonPrefWidth(int i, double width) {
        // Unlike setButtonListener, a bad index here is logged as an error instead of being
        // ignored silently.
        if (buttons == null) {
            LwLogger.logError("Null Pointer for buttons");
        } else if (i >= buttons.size()) {
            LwLogger.logError("Index overflow on buttons");
        } else {
            buttons.get(i).setPrefWidth(width);
        }
    }

    /*
     * This method sets the button spacing in the dialog. All buttons will be spaced the same.
     */
    public void setButtonSpacing(double spacing) {
        // buttonStrip exists only after initPassiveDialog, so the passive types are required here.
        buttonStrip.setSpacing(spacing);
    }

    /*
     * This method is used to set dialog header icon.
     */
    public void setHeaderIcon(int iconType) {
        String style = null;
        FontAwesomeIcon ico = null;
        // The header check comes first, so on a dialog without a header even a valid icon code
        // throws.
        if (header != null) {
            switch (iconType) {
                case LwDialog.ERROR_ICON:
                    ico = errorIco;
                    style = "error-icon";
                    break;
                case LwDialog.WARNING_ICON:
                case LwDialog.EXCEPTION_ICON:
                    ico = warningIco;
                    style = "warning-icon";
                    break;
                case LwDialog.INFO_ICON:
                    ico = infoIco;
                    style = "info-icon";
                    break;
                case LwDialog.QUESTION_ICON:
                    ico = questionIco;
                    style = "question-icon";
                    break;
                case LwDialog.CONFIRM_ICON:
                    ico = confirmIco;
                    // The confirm glyph shares the info style rather than having its own.
                    style = "info-icon";
                    break;
                default:
                    throw new IllegalArgumentException("There is no such icon");
            }
            Text text = GlyphsDude.createIcon(ico, "40px");
            text.getStyleClass().add(style);
            this.fontAwesomeIcon.setGraphic(text);
        } else {
            throw new IllegalArgumentException("Header is not initialized yet");
        }
    }

    /*
     * This method is used to close the dialog.
     */
    public void closeDialog() {
        // Fires a close request through this pane's event dispatch chain, with the owner stage as
        // the source, instead of calling close on lwStage directly.
        this.fireEvent(new WindowEvent(ownerStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /*
     * Returns internal new stage that has been created.
     */
    public Stage getStage() {
        return lwStage;
    }

    /*
     * Show dialog window.
     */
    public void show() {
        // The stage is shown as it stands; this class never attaches a scene to it.
        lwStage.show();
    }

    /*
     * Overridden setPrefSize() for Pane class would set also the min and max size to maintain layout.
     */
    @Override
    public void setPrefSize(double width, double height) {
        // container's maximum width is capped at the preferred width, and the stage's minimum size
        // is set to match. For example, setPrefSize(400, 200) stops the stage from being shrunk
        // below 400 by 200.
        super.setPrefSize(width, height);
        container.setMaxWidth(width);
        lwStage.setMinWidth(width);
        lwStage.setMinHeight(height);
    }

}
