/*
 * Collects a marketing part number, optional JSON and BOM part numbers with one-character
 * revisions, and a pressure rating, then passes them to TemplateJsonGenerator.generate and reports
 * the resulting file path or an error in the title-area message. Each field gets an inner listener
 * that implements both VerifyListener, to filter inserted characters, and ModifyListener, to
 * re-evaluate the field and the OK button. All listeners share the single message line and the OK
 * button, so the last one to run sets what the user sees. okPressed re-checks the whole values
 * before generating and never closes the dialog, so the user can generate again or leave with
 * Close.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.TemplateJsonGenerator;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JsonGeneratorDialog extends RBRTitleAreaDialog {

    private final static String DESCRIPTION = "Generate a json configuration file";
    private final static String ERROR_MARKETING_PN_INVALID = "Invalid marketing part number. Only digits, uppercase letters and hyphen (-) are acceptable";
    private final static String ERROR_MARKETING_PN_NO_MATERIAL = "Entered marketing part number does not contain material information";
    private final static String ERROR_MARKETING_PN_NO_HOUSING = "Entered marketing part number does not contain housing information";
    private final static String ERROR_MARKETING_PN_NO_PRODUCT = "Entered marketing part number could not match with any product";
    /**
     * The %s placeholders here and below receive the offending character.
     */
    private final static String ERROR_PN_NOT_DIGIT = "'%s' is not a digit (0-9)";
    private final static String ERROR_PN_NOT_SL4 = "JSON generator supports SL4/SEN4 part numbers only";
    private final static String ERROR_PN_MAX_SIZE_EXCEEDED = "Part number maximum size is 7 digits";
    private final static String ERROR_PN_TOO_SHORT = "Part number must be 7 digits";
    private final static String ERROR_REVISION_LETTER_NOT_UPPERCASE = "'%s' is not in upper case";
    private final static String ERROR_REVISION_MAX_SIZE_EXCEEDED = "Revision maximum size is 1";
    private final static String ERROR_REVISION_NOT_VALID = "'%s' is not a digit nor uppercase letter";
    private final static String ERROR_PRESSURE_RATING_NOT_VALID = "Invalid pressure rating, must be a number";
    private final static String JSON_FILE_CREATION_COMPLETE = "JSON file created successfully." + System.lineSeparator() + "Location : %s";
    private final static String JSON_FILE_CREATION_ERROR = "Error occured during JSON file creation";

    private final static String TITLE = "JSON Generator";

    private Text marketingPn;
    private Text pressureRating;
    private Text jsonPn;
    private Text bomPn;
    private Text jsonPnRevision;
    private Text bomPnRevision;
    /**
     * Holds the Proceed button; the listeners reach the same button through getButton(OK_ID).
     */
    private Button okButton;

    public JsonGeneratorDialog(Shell parentShell) {
        this(parentShell, TITLE, DESCRIPTION);
    }

    public JsonGeneratorDialog(Shell parentShell, String title, String message) {
        super(parentShell, title, message, 410, 250);
    }

    @Override
    public void okPressed() {
        // Splits on hyphens, so "SL4-M1-H2" gives ["SL4", "M1", "H2"]; a second segment, when
        // present, must start with M.
        String[] parts = marketingPn.getText().split("-");
        if (parts.length >= 2 && !parts[1].startsWith("M")) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            setMessage(ERROR_MARKETING_PN_NO_MATERIAL, IMessageProvider.ERROR);
            return;
        }

        // At least one segment must start with H. A bare "SL4" skips the material check but fails
        // here.
        boolean hasHousingSection = Arrays.asList(parts).stream().filter(p -> p.startsWith("H")).count() > 0;
        if (!hasHousingSection) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            setMessage(ERROR_MARKETING_PN_NO_HOUSING, IMessageProvider.ERROR);
            return;
        }

        // Rejected when Product.isValid is false or Product.isCustomProduct is true.
        if (!Product.isValid(marketingPn.getText()) || Product.isCustomProduct(marketingPn.getText())) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            setMessage(ERROR_MARKETING_PN_NO_PRODUCT, IMessageProvider.ERROR);
            return;
        }
        // Empty JSON and BOM part numbers are allowed; a non-empty one must be exactly 7
        // characters, so "12345" fails here.
        if ((jsonPn.getText().length() > 0 && jsonPn.getText().length() != 7) || (bomPn.getText().length() > 0 && bomPn.getText().length() != 7)) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            setMessage(ERROR_PN_TOO_SHORT, IMessageProvider.ERROR);
            return;
        }
        // Revisions and pressure rating are passed as typed and may be empty.
        String file = TemplateJsonGenerator.generate(marketingPn.getText(), jsonPn.getText(), jsonPnRevision.getText(), bomPn.getText(), bomPnRevision.getText(), pressureRating.getText());
        // A null or empty path from the generator counts as failure; the dialog stays open either
        // way.
        if (StringUtilities.isNullOrEmpty(file)) {
            setMessage(JSON_FILE_CREATION_ERROR, IMessageProvider.ERROR);
            return;
        }
        // Success only updates the message, so the user sees the path and can keep working.
        setMessage(String.format(JSON_FILE_CREATION_COMPLETE, file), IMessageProvider.INFORMATION);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Starts disabled; the marketing-number listener enables it once a valid SL4 or SEN4
        // prefix is typed.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
        okButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Replaces the layout of the composite made by the superclass with a default grid.
        Composite main = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        main.setLayout(gridLayout);
        createWidgets(main);
        return main;
    }

    private void createWidgets(Composite main) {
        marketingPn = RBRText.getFilling(main, false, "Marketing pn * ", "", new MarketingPnVerifyListener());
        // The four part-number fields share a two-column composite, while the marketing number and
        // pressure rating sit directly in main.
        Composite column = RBRComposite.getColumned(main, 2);
        jsonPn = RBRText.get(column, "JSON pn", "", new PnVerifyListener());
        bomPn = RBRText.get(column, "BOM pn", "", new PnVerifyListener());
        jsonPnRevision = RBRText.get(column, false, "revision", "", new RevisionVerifyListener());
        bomPnRevision = RBRText.get(column, "revision", "", new RevisionVerifyListener());
        pressureRating = RBRText.get(main, "Pressure rating (dbar)", "", new PressureRatingVerifyListener());
    }

    /**
     * Checks the marketing part number: verifyText admits only uppercase letters, digits and
     * hyphens, and modifyText requires an SL4 or SEN4 prefix.
     */
    class MarketingPnVerifyListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            String text = ((Text) e.getSource()).getText();
            // Below 3 characters OK is disabled, but the message is left unchanged.
            if (text.length() < 3) {
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                // "SEN" has 3 characters but lacks the SEN4 prefix, so it shows the error until
                // the 4 is typed.
                if (text.length() >= 3 && !text.startsWith("SL4") && !text.startsWith("SEN4")) {
                    setMessage(ERROR_PN_NOT_SL4, IMessageProvider.ERROR);
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                } else {
                    setMessage("", IMessageProvider.NONE);
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                }
            }
        }

        @Override
        public void verifyText(VerifyEvent e) {
            // e.text is the whole inserted string; a paste may hold several characters, and a
            // deletion is empty, so the loop does not run and doit stays true.
            for (char c : e.text.toCharArray()) {
                boolean isDigit = Character.isDigit(c);
                boolean isHyphen = c == '-';
                boolean isLetter = Character.isLetter(c);
                boolean isUpperCase = Character.isUpperCase(c);
                // A single bad character rejects the whole insertion; for example, pasting "sl4"
                // is refused because of the lowercase s.
                e.doit = (isLetter && isUpperCase) || isDigit || isHyphen;
                if (!e.doit) {
                    setMessage(ERROR_MARKETING_PN_INVALID, IMessageProvider.WARNING);
                    break;
                } else {
                    setMessage("", IMessageProvider.NONE);
                }
            }
        }

    }

    /**
     * Pressure rating accepts digits only, so "12.5" is refused at the dot.
     */
    class PressureRatingVerifyListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            setMessage("", IMessageProvider.NONE);
            // Enables OK whenever the marketing field is non-empty, without re-running its prefix
            // check; okPressed repeats the checks on the marketing number.
            if (marketingPn.getText().length() > 0) {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            } else {
                return;
            }
        }

        @Override
        public void verifyText(VerifyEvent e) {
            for (char c : e.text.toCharArray()) {
                boolean isBackSpace = c == '\b';
                boolean isDigit = Character.isDigit(c);
                // Backspace is let through as well as digits.
                e.doit = Character.isDigit(c) || isBackSpace;
                if (!isDigit && !e.doit) {
                    setMessage(String.format(ERROR_PRESSURE_RATING_NOT_VALID, c), IMessageProvider.WARNING);
                    break;
                }
            }
        }

    }

    /**
     * Keeps JSON and BOM part numbers numeric and at most 7 digits, and flags lengths 1 to 6 as
     * too short.
     */
    class PnVerifyListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            String text = ((Text) e.getSource()).getText();
            // Length 0 or 7 clears the error; anything in between disables OK.
            if (text.length() != 7 && text.length() > 0) {
                setMessage(ERROR_PN_TOO_SHORT, IMessageProvider.ERROR);
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                setMessage("", IMessageProvider.NONE);
                if (marketingPn.getText().length() > 0) {
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                } else {
                    return;
                }
            }
        }

        @Override
        public void verifyText(VerifyEvent e) {
            for (char c : e.text.toCharArray()) {
                boolean isBackSpace = c == '\b';
                boolean isDigit = Character.isDigit(c);
                int selectionSize = e.end - e.start;
                int currentTextSize = ((Text) e.widget).getText().length();
                // Size after this insertion, counting the replaced selection out. For example, a
                // full field of 7 with no selection gives 7 - 0 + 1 = 8 > 7 and the character is
                // refused, while selecting one digit and typing over it gives 7 - 1 + 1 = 7 and is
                // allowed.
                boolean maxReached = ((currentTextSize - selectionSize) + 1) > 7;
                e.doit = (isDigit && !maxReached) || isBackSpace;
                // The not-a-digit warning is checked first; a digit refused only for size gets the
                // size warning.
                if (!isDigit && !e.doit) {
                    setMessage(String.format(ERROR_PN_NOT_DIGIT, c), IMessageProvider.WARNING);
                    break;
                } else if (maxReached) {
                    setMessage(ERROR_PN_MAX_SIZE_EXCEEDED, IMessageProvider.WARNING);
                    break;
                }
            }
        }

    }

    /**
     * Keeps each revision to a single digit or uppercase letter.
     */
    class RevisionVerifyListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            setMessage("", IMessageProvider.NONE);
            if (marketingPn.getText().length() > 0) {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            } else {
                return;
            }
        }

        @Override
        public void verifyText(VerifyEvent e) {
            for (char c : e.text.toCharArray()) {
                boolean isBackSpace = c == '\b';
                boolean isLetter = Character.isLetter(c);
                boolean isLetterOrDigit = Character.isLetterOrDigit(c);
                boolean isUpperCase = Character.isUpperCase(c);
                int selectionSize = e.end - e.start;
                int currentTextSize = ((Text) e.widget).getText().length();
                // The limit is 1. In an empty field 0 - 0 + 1 = 1 passes; typing B after A gives 2
                // and is refused; selecting A and typing B gives 1 and replaces it.
                boolean maxReached = ((currentTextSize - selectionSize) + 1) > 1;
                // The && binds before ||, so backspace is accepted even at the size limit.
                e.doit = (Character.isDigit(c) || (isLetter && isUpperCase)) && !maxReached || isBackSpace;
                // The warnings are tried in order: non-alphanumeric, then lowercase letter, then
                // size.
                if (!isLetterOrDigit && !e.doit) {
                    setMessage(String.format(ERROR_REVISION_NOT_VALID, c), IMessageProvider.WARNING);
                    break;
                } else if (isLetter && !isUpperCase && !e.doit) {
                    setMessage(String.format(ERROR_REVISION_LETTER_NOT_UPPERCASE, c), IMessageProvider.WARNING);
                    break;
                } else if (maxReached) {
                    setMessage(ERROR_REVISION_MAX_SIZE_EXCEEDED, IMessageProvider.WARNING);
                    break;
                }
            }
        }

    }

}
