/*
 * Holds the display settings of a molecule table (layout type, subset, cell sizes, row and column
 * limits, which labels and fields to show and their font sizes) and edits them in a modal dialog.
 * showDialog starts a one-shot Swing Timer whose event reaches dialogActionListener, which builds
 * and shows the dialog. OK, or Enter in a number field, runs applySettings; Cancel or closing
 * restores a snapshot taken before showing. After OK every registered listener gets a
 * "showMolecules" event. updateFields collects the offered field names beforehand from documents'
 * main molecule properties.
 */
package beldetia.marvin.view.swing;

import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.swing.ActionCheckBox;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TableOptions
{
 /**
  * View handler types; each value is also the index of its entry in the table type combo box (0
  * Automatic, 1 Molecule matrix, 2 Spreadsheet), so combo index and type convert without a lookup.
  */
 public static final int VH_AUTO = 0;
 public static final int VH_GRIDBAG = 1;
 public static final int VH_SPREADSHEET = 2;
 public static final int VIEW_IN_POPUP = VH_GRIDBAG;

 //p Possible values for mainMolFieldness.
 public static final int MMF_UNSET = 0;
 /**
  * The two flags are distinct bits, so a value of 3 means documents of both kinds were seen.
  */
 public static final int MMF_FIELD = 1;
 public static final int MMF_NOT_FIELD = 2;

 /**
  * Font sizes offered in the combos, filled in the static block with 8 to 32 in order, so index i
  * holds 8 + i.
  */
 private static final int[] FONT_SIZES;
 /**
  * Reverse map from a font size to its index in FONT_SIZES, or -1 if the size is not offered; it
  * has 40 slots, so any font size looked up here must lie in 0 to 39, e.g. size 10 maps to index
  * 2.
  */
 private static final int[] FONT_SIZE_INDEXES = new int[40];
 /**
  * Starting size of all four label fonts, set in initActions; it sits at index 2 of FONT_SIZES.
  */
 private static final int DEFAULT_FONT_SIZE = 10;

 /**
  * Listeners sent a "showMolecules" event after the user confirms the dialog; addActionListener
  * keeps duplicates out.
  */
 private List actionListeners = new ArrayList();
 private Component owner;
 private JDialog dialog;
 //p Reset by applySettings(); if still set when the dialog closes,
 //p the previous settings are restored.
 private boolean accepted;
 private WholeNumberField startAtField;
 private WholeNumberField maxSizeField;
 private int viewHandlerType;
 private JComboBox viewHandlerCombo;
 private int rowHeight;
 private int columnWidth;
 private int[] columnWidths;
 private WholeNumberField rowHeightField;
 private WholeNumberField columnWidthField;
 private JComboBox maxColsCombo;
 private JComboBox maxRowsCombo;
 private boolean subsetChangable;
 private int startAt;
 private int maxSize;
 private int maxCols;
 private int maxRows;
 private boolean singleCellLabelShown;
 private JCheckBox fieldsCheckBox;
 private JCheckBox molNameCheckBox;
 private JCheckBox genNameCheckBox;
 private JCheckBox smilesCheckBox;
 private ToggleButtonAction fieldsAction;
 private ToggleButtonAction molNameAction;
 private ToggleButtonAction genNameAction;
 private ToggleButtonAction smilesAction;
 private int fieldFontSize;
 private int molNameFontSize;
 private int genNameFontSize;
 private int smilesFontSize;
 private JLabel fieldsFontLabel;
 private JLabel molNameFontLabel;
 private JLabel genNameFontLabel;
 private JLabel smilesFontLabel;
 private JComboBox fieldFontCombo;
 private JComboBox molNameFontCombo;
 private JComboBox genNameFontCombo;
 private JComboBox smilesFontCombo;
 private TwoLists twoLists;
 /**
  * All distinct field names collected by updateFields, in first-seen order and with the spelling
  * seen first.
  */
 private String[] fieldNames = new String[0];
 /**
  * Names of the fields to show, in display order; getSelectedFieldTypes returns types in the same
  * order.
  */
 private String[] selectedFields = new String[0];
 /**
  * True when selectedFields was filled automatically by updateFields rather than chosen, so
  * initFields may discard it.
  */
 private boolean selectedFieldsStale = false;

 //p mainMolFieldness is a set of MMF_ flags collected by updateFields():
 //p MMF_FIELD is set if a document had its main molecule among its
 //p fields, MMF_NOT_FIELD is set if a document did not.
 private int mainMolFieldness = MMF_UNSET;

 /**
  * While true, each newly found field is selected at once; setSelectedFields turns it off, and
  * applySettings sets it from the dialog's field chooser.
  */
 private boolean autoSelectFields = true;

 /**
  * Lowercased field name to CellType; lowercase keys make names that differ only in case count as
  * one field.
  */
 private Map fieldTypes;
 private List fieldList;
 private Font listFont = null;

 private boolean fieldsInitialized = false;

 /**
  * Shared handler for the deferred-show timer, the four number fields and the OK and Cancel
  * buttons; it exists before any component so each control registers the same instance.
  */
 private ActionListener dialogActionListener = new ActionListener() {
	 public void actionPerformed(ActionEvent event) {
		 Object src = event.getSource();

		 // The timer started by showDialog is the only Timer that uses this listener, so its tick
		 // opens the dialog.
		 if (src instanceof Timer) {
			 showDialogInternal();
			 return;
		 }

		 String command = event.getActionCommand();
		 // Pressing Enter in any of the four number fields counts as OK, applying every setting
		 // and closing the dialog.
		 if (src == startAtField || src == maxSizeField ||
			 src == rowHeightField || src == columnWidthField ||
			 command.equals("ok")) {
			 applySettings();
		 } else if (command.equals("cancel")) {
			 // Hiding without applySettings leaves accepted true, so showDialogInternal restores
			 // the saved settings.
			 dialog.setVisible(false);
		 }
	 }
 };

 public void setListFont(Font f) {
	 listFont = f;
 }

 static {
	 //p First the font size indexes are initialized.
	 for (int i = 0; i < FONT_SIZE_INDEXES.length; i++) {
		 // Sizes not offered keep -1, which createFieldsPanel reads as a request to select the
		 // first entry.
		 FONT_SIZE_INDEXES[i] = -1;
	 }

	 //p Array of possible font sizes is constructed.
	 FONT_SIZES = new int[25];
	 // Sizes 8 through 32; for example i = 2 gives size 10, and FONT_SIZE_INDEXES[10] becomes 2.
	 for (int i = 0; i < FONT_SIZES.length; i++){
		 int sz = 8 + i;
		 FONT_SIZES[i] = sz;
		 FONT_SIZE_INDEXES[sz] = i;
	 }
 }

 {
	 // Defaults for every instance: automatic layout, 64 pixel rows, 75 pixel columns, a 4 by 4
	 // matrix, start at 1 and maxSize 0. Column 0 starts with its own width of 64 while other
	 // columns fall back to columnWidth.
	 viewHandlerType = VH_AUTO;
	 rowHeight = 64;
	 columnWidth = 75;
	 columnWidths = new int[]{ 64 };
	 subsetChangable = false;
	 startAt = 1;
	 maxSize = 0;
	 maxCols = 4;
	 maxRows = 4;
	 singleCellLabelShown = false;
 }

 /**
  * Builds only the toggle actions and font sizes; no Swing component is made until the dialog is
  * shown, which is why the actions' handlers check each control for null.
  */
 TableOptions(Component owner) {
	 this.owner = owner;
	 initActions();
 }

 /**
  * Each action's doAction enables or disables the controls that belong to it, so the font label
  * and combo follow their check box; before the dialog exists those references are null and only
  * the selection state changes.
  */
 private void initActions() {
	 //p Field name check-box action.
	 fieldsAction = new ToggleButtonAction("fieldsShown",
										   "\'F\'Show Fields"){
			 protected void doAction(ActionEvent e) {
				 boolean val = isSelected();
				 if (twoLists != null){
					 twoLists.setEnabled(val);
				 }
				 if (fieldsFontLabel != null){
					 fieldsFontLabel.setEnabled(val);
				 }
				 if (fieldFontCombo != null){
					 fieldFontCombo.setEnabled(val);
				 }
			 }
		 };

	 //p Molecule name check-box action.
	 molNameAction = new ToggleButtonAction("molNameShown",
											"\'M\'Show Molecule Name"){
			 protected void doAction(ActionEvent e) {
				 boolean val = isSelected();
				 if (molNameFontLabel != null){
					 molNameFontLabel.setEnabled(val);
				 }
				 if (molNameFontCombo != null){
					 molNameFontCombo.setEnabled(val);
				 }
			 }
		 };

	 //p Generated name check-box action.
	 genNameAction = new ToggleButtonAction("genNameShown",
											"\'g\'Show Generated Name"){
		 protected void doAction(ActionEvent e) {
			 // Without the license the box is unchecked again and a license panel is shown, so the
			 // generated name can not be switched on; the font controls then follow the reset
			 // state.
			 if (!LicenseHandler.getInstance().isLicensed("Structure to Name Plugin"))
			 {
				 setSelected(false);
				 String pluginName = "Structure to Name Plugin";
				 JOptionPane.showMessageDialog(getOwnerWindow(),
											   LicenseManager.getLicenseExceptionPanel(pluginName));
			 }
			 boolean val = isSelected();
			 if (genNameFontLabel != null){
				 genNameFontLabel.setEnabled(val);
			 }
			 if (genNameFontCombo != null){
				 genNameFontCombo.setEnabled(val);
			 }
		 }
	 };

	 //p SMILES check-box action.
	 smilesAction = new ToggleButtonAction("smilesShown",
										   "\'S\'Show SMILES"){
			 protected void doAction(ActionEvent e) {
				 boolean val = isSelected();
				 if (smilesFontLabel != null){
					 smilesFontLabel.setEnabled(val);
				 }
				 if (smilesFontCombo != null){
					 smilesFontCombo.setEnabled(val);
				 }
			 }
		 };

	 // All four labels start at the default size, which FONT_SIZE_INDEXES maps to a valid combo
	 // entry.
	 fieldFontSize = DEFAULT_FONT_SIZE;
	 molNameFontSize = DEFAULT_FONT_SIZE;
	 genNameFontSize = DEFAULT_FONT_SIZE;
	 smilesFontSize = DEFAULT_FONT_SIZE;
 }

 //p Resets the collected field data.
 public void initFields(){
	 // Starts a fresh collection for updateFields; a selection the user chose (selectedFieldsStale
	 // false) survives, while an automatic one is dropped.
	 fieldTypes = new HashMap();
	 fieldList = new ArrayList();
	 fieldNames = new String[0];
	 if (selectedFieldsStale) {
		 selectedFields = new String[0];
	 }
	 mainMolFieldness = MMF_UNSET;
	 fieldsInitialized = true;
 }

 /**
  * Adds the fields of one document's main molecule to the collected set; repeated calls accumulate
  * until initFields is called again. A null document is ignored, and the first call creates the
  * collection itself.
  */
 public void updateFields(MDocument doc){
	 if (doc == null) return;
	 if (!fieldsInitialized) {
		 initFields();
	 }
	 boolean newFieldAdded = false;

	 Molecule mainMol = doc.getMainMoleculeGraph();

	 int n = mainMol.getPropertyCount();
	 boolean mainMolIsAField = false;
	 MPropertyContainer pc = mainMol.properties();
	 for (int i = 0; i < n; i++){
		 String name = pc.getKey(i);
		 // The type map is keyed by the lowercase name, but fieldList keeps the spelling seen
		 // first; a later document may overwrite the stored type of an existing name.
		 String lcName = name.toLowerCase();
		 MProp field = pc.get(name);
		 int ftSize = fieldTypes.size();
		 CellType cellType = CellType.TEXT;
		 // A property becomes a molecule cell only when it is an MMoleculeProp; anything else is
		 // shown as text.
		 if (field instanceof MMoleculeProp){
			 cellType = CellType.MOLECULE;
		 }
		 fieldTypes.put(lcName,cellType);

		 // Apart from the cell type, the property value is checked for being the very same
		 // Molecule object as the main molecule.
		 Molecule toField = null;
		 if (field != null){
			 Object ptyVal = field.getPropValue();
			 if (ptyVal instanceof Molecule){
				 toField = (Molecule)ptyVal;
			 }
		 }

		 //p If the field contains the main molecule then the main
		 //p molecule is seen as a field.
		 if ((mainMol != null) && (toField == mainMol)){
			 mainMolIsAField = true;
		 }
		 
		 // A grown map shows the lowercase name was new; e.g. "Name" followed by "NAME" adds only
		 // one list entry.
		 if (fieldTypes.size() != ftSize){
			 //p This means that there was really a new field
			 //p added to the list.
			 fieldList.add(name);
			 newFieldAdded = true;
		 }
	 }

	 //p Here mainMolFieldness records whether the main molecule
	 //p was found among the fields of the document.
	 if (mainMolIsAField){
		 // OR-ing keeps both outcomes across documents, e.g. one document with and one without
		 // gives MMF_FIELD | MMF_NOT_FIELD = 3.
		 mainMolFieldness = mainMolFieldness | MMF_FIELD;
	 } else {
		 mainMolFieldness = mainMolFieldness | MMF_NOT_FIELD;
	 }

	 if (newFieldAdded){
		 //p If a new field is added then we must create a new
		 //p fieldNames list array.
		 fieldNames = new String[fieldList.size()];
		 fieldList.toArray(fieldNames);
		 //p If autoSelectFields is on then we set all the list items
		 //p to selected. selectedFieldsStale marks the selection as
		 //p automatic, so initFields() clears it.
		 if (autoSelectFields){
			 selectedFields = new String[fieldList.size()];
			 fieldList.toArray(selectedFields);
			 selectedFieldsStale = true;
		 }
	 }
 }

 /**
  * Collects fields from each document in order; a null array is ignored, and the single-document
  * overload skips null entries.
  */
 public void updateFields(MDocument[] docs){
	 if (docs == null) return;
	 for (int i = 0; i < docs.length; i++){
		 updateFields(docs[i]);
	 }
 }

 public boolean isSubsetChangable() {
	 return subsetChangable;
 }

 public void setSubsetChangable(boolean subsetChangable) {
	 this.subsetChangable = subsetChangable;
 }

 public int getStartAt() {
	 return startAt;
 }

 public void setStartAt(int startAt) {
	 this.startAt = startAt;
 }

 public int getMaxSize() {
	 return maxSize;
 }

 public void setMaxSize(int maxSize) {
	 this.maxSize = maxSize;
 }

 public int getViewHandlerType() {
	 return viewHandlerType;
 }

 /**
  * Besides storing the type, this syncs a dialog that has been built: changing the combo index can
  * fire its item listener, which may also change the Show Fields action.
  */
 public void setViewHandlerType(int viewHandlerType) {
	 this.viewHandlerType = viewHandlerType;
	 if (viewHandlerCombo != null) {
		 viewHandlerCombo.setSelectedIndex(viewHandlerType);
	 }
	 // A non-null maxColsCombo means the size panel exists, so the other three controls exist too.
	 // Row height and column width apply to spreadsheet and automatic, row and column limits to
	 // matrix and automatic.
	 if (maxColsCombo != null) {
		 columnWidthField.setEnabled((viewHandlerType == VH_SPREADSHEET) ||
									 (viewHandlerType == VH_AUTO));
		 rowHeightField.setEnabled((viewHandlerType == VH_SPREADSHEET) ||
								   (viewHandlerType == VH_AUTO));
		 maxRowsCombo.setEnabled((viewHandlerType == VH_GRIDBAG) ||
								 (viewHandlerType == VH_AUTO));
		 maxColsCombo.setEnabled((viewHandlerType == VH_GRIDBAG) ||
								 (viewHandlerType == VH_AUTO));
	 }
 }

 public void setRowHeight(int height) {
	 rowHeight = height;
 }

 public int getRowHeight() {
	 return rowHeight;
 }

 public void setColumnWidth(int width) {
	 columnWidth = width;
 }

 public int getColumnWidth() {
	 return columnWidth;
 }

 /**
  * Stores a width for one column, growing the array to half again the needed length so nearby
  * columns fit too; e.g. length 1 and col 3 give 3*4/2 = 6 slots. New slots hold 0, meaning no
  * width of their own.
  */
 public void setColumnWidth(int col,int width) {
	 if (columnWidths.length <= col) {
		 int[] newColumnWidths = new int[3*(col+1)/2];
		 System.arraycopy(columnWidths,0,newColumnWidths,0,columnWidths.length);
		 columnWidths = newColumnWidths;
	 }
	 columnWidths[col] = width;
 }

 /**
  * Returns the stored width of a column, or the common columnWidth when the slot holds 0 or lies
  * past the array, e.g. col 5 with the default one-slot array gives 75.
  */
 public int getColumnWidth(int col) {
	 int width = 0;
	 if ((columnWidths != null) && (col < columnWidths.length)) {
		 width = columnWidths[col];
	 }
	 return (width != 0) ? width : getColumnWidth();
 }

 /**
  * Lists only columns with their own width as comma-separated index:width pairs; the defaults give
  * "0:64", and after setColumnWidth(3, 80) the result is "0:64,3:80". All zeros give an empty
  * string.
  */
 public String getColumnWidthsString() {
	 StringBuilder sb = new StringBuilder();
	 if (columnWidths != null) {
		 for (int i=0; i<columnWidths.length; i++) {
			 int width = columnWidths[i];
			 if (width == 0) {
				 continue;
			 }
			 if (sb.length() != 0) {
				 sb.append(',');
			 }
			 sb.append(i);
			 sb.append(':');
			 sb.append(width);
		 }
	 }
	 return sb.toString();
 }

 public int getMaxCols() {
	 return maxCols;
 }

 public void setMaxCols(int maxCols) {
	 this.maxCols = maxCols;
 }

 public int getMaxRows() {
	 return maxRows;
 }

 public void setMaxRows(int maxRows) {
	 this.maxRows = maxRows;
 }

 public boolean isMolNameShown() {
	 return molNameAction.isSelected();
 }

 public void setMolNameShown(boolean molNameShown) {
	 molNameAction.setSelected(molNameShown);
 }

 ToggleButtonAction getMolNameShownAction() {
	 return molNameAction;
 }

 public int getMolNameFontSize() {
	 return molNameFontSize;
 }

 public void setMolNameFontSize(int molNameFontSize) {
	 this.molNameFontSize = molNameFontSize;
 }

 public boolean isGenNameShown() {
	 return genNameAction.isSelected();
 }

 public void setGenNameShown(boolean genNameShown) {
	 genNameAction.setSelected(genNameShown);
 }

 ToggleButtonAction getGenNameShownAction() {
	 return genNameAction;
 }

 public int getGenNameFontSize() {
	 return genNameFontSize;
 }

 public void setGenNameFontSize(int genNameFontSize) {
	 this.genNameFontSize = genNameFontSize;
 }

 public boolean isSMILESShown() {
	 return smilesAction.isSelected();
 }

 public void setSMILESShown(boolean smilesShown) {
	 smilesAction.setSelected(smilesShown);
 }

 ToggleButtonAction getSMILESShownAction() {
	 return smilesAction;
 }

 public int getSMILESFontSize() {
	 return smilesFontSize;
 }

 public void setSMILESFontSize(int smilesFontSize) {
	 this.smilesFontSize = smilesFontSize;
 }

 public boolean isSingleCellLabelShown() {
	 return singleCellLabelShown;
 }

 public void setSingleCellLabelShown(boolean singleCellLabelShown) {
	 this.singleCellLabelShown = singleCellLabelShown;
 }

 public boolean getFieldsShown() {
	 return fieldsAction.isSelected();
 }

 public void setFieldsShown(boolean fieldsShown) {
	 fieldsAction.setSelected(fieldsShown);
 }

 ToggleButtonAction getFieldsShownAction() {
	 return fieldsAction;
 }

 public int getFieldFontSize() {
	 return fieldFontSize;
 }

 public void setFieldFontSize(int fieldFontSize) {
	 this.fieldFontSize = fieldFontSize;
 }

 /**
  * Returns the field itself, so callers share the array with this object.
  */
 public String[] getSelectedFields() {
	 return selectedFields;
 }

 public int getSelectedFieldCount() {
	 return (selectedFields != null) ? selectedFields.length : 0;
 }

 //p The types are returned in the order of selectedFields.
 public CellType[] getSelectedFieldTypes(){
	 String[] sf = selectedFields;
	 if (sf != null){
		 CellType[] selectedFieldTypes = new CellType[sf.length];
		 for (int i = 0; i < selectedFieldTypes.length; i++){
			 // fieldTypes is created only by initFields, which updateFields calls on first use, so
			 // with a non-empty selection one of them must run first; a selected name absent from
			 // the map yields a null type.
			 selectedFieldTypes[i] = (CellType)fieldTypes.get(sf[i].toLowerCase());
		 }
		 return selectedFieldTypes;
	 }
	 return null;
 }

 public int getMainMolFieldness(){
	 return mainMolFieldness;
 }

 /**
  * Copies the given names into a new array; the selection then counts as user-chosen and new
  * fields are no longer selected automatically. A null array throws at sf.length.
  */
 public void setSelectedFields(String[] sf) {
	 selectedFields = new String[sf.length];
	 selectedFieldsStale = false;
	 for (int i = 0; i < sf.length; i++) {
		 selectedFields[i] = sf[i];
	 }
	 autoSelectFields = false;
 }

 /**
  * Returns at once; a non-repeating Swing Timer fires after 20 ms on the event dispatch thread,
  * and dialogActionListener then builds and shows the modal dialog. Each call builds a new dialog
  * and new controls.
  */
 public void showDialog() {
	 Timer t = new Timer(20,dialogActionListener);
	 t.setRepeats(false);
	 t.start();
 }

 /**
  * Duplicates, judged by equals, are ignored, so a listener gets each event once.
  */
 public void addActionListener(ActionListener l) {
	 if (actionListeners.contains(l)) {
		 return;
	 }
	 actionListeners.add(l);
 }

 public void removeActionListener(ActionListener l) {
	 actionListeners.remove(l);
 }

 /**
  * Builds the dialog from five stacked panels, snapshots the editable settings, and blocks in the
  * modal setVisible until OK, Enter or Cancel hides it.
  */
 private void showDialogInternal() {
	 Window ownerWindow = getOwnerWindow();
	 // A Dialog owner is passed as such to keep the modal dialog tied to it; otherwise the owner
	 // is treated as a Frame.
	 if (ownerWindow instanceof Dialog) {
		 dialog = new JDialog((Dialog)ownerWindow,"Table Options",true);
	 } else {
		 dialog = new JDialog((Frame)ownerWindow,"Table Options",true);
	 }
	 dialog.setResizable(false);
	 GridBagLayout gridbag;
	 dialog.getContentPane().setLayout(gridbag = new GridBagLayout());
	 GridBagConstraints c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 c.insets.left = 10;
	 c.insets.right = 10;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 // Each create method adds its panel to the content pane and returns it, so only the
	 // constraints are set here; the four setting panels fill rows 0 to 3 of one column.
	 gridbag.setConstraints(createSubsetPanel(dialog),c);
	 c.gridy++;
	 gridbag.setConstraints(createTableTypePanel(dialog),c);
	 c.gridy++;
	 gridbag.setConstraints(createSizePanel(dialog),c);
	 c.gridy++;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(createFieldsPanel(dialog),c);
	 c.anchor = GridBagConstraints.CENTER;
	 c.insets.top = 20;
	 c.gridy++;
	 c.gridwidth = 2;
	 c.fill = GridBagConstraints.NONE;
	 // The button row gets extra top space and keeps its natural width, centered.
	 gridbag.setConstraints(createButtonPanel(dialog),c);
	 dialog.pack();
	 dialog.setLocationRelativeTo(ownerWindow);
	 // Set before showing; only applySettings clears it, so every other way of closing counts as
	 // cancel.
	 accepted = true;
	 int saveStartAt = startAt;
	 int saveMaxSize = maxSize;
	 int saveMaxRows = maxRows;
	 int saveMaxCols = maxCols;
	 boolean saveMolNameSelected = molNameAction.isSelected();
	 boolean saveGenNameSelected = genNameAction.isSelected();
	 boolean saveSmilesSelected = smilesAction.isSelected();
	 boolean saveFieldsSelected = fieldsAction.isSelected();
	 int saveMolNameFontSize = molNameFontSize;
	 int saveGenNameFontSize = genNameFontSize;
	 int saveSmilesFontSize = smilesFontSize;
	 int saveFieldFontSize = fieldFontSize;
	 dialog.setVisible(true);
	 dialog.dispose();
	 // Not applied: the snapshot is written back, which undoes any toggle made through the check
	 // boxes while the dialog was open. Row height, column width and view type change only in
	 // applySettings, so they need no restore.
	 if (accepted) {
		 startAt = saveStartAt;
		 maxSize = saveMaxSize;
		 maxRows = saveMaxRows;
		 maxCols = saveMaxCols;
		 molNameAction.setSelected(saveMolNameSelected);
		 genNameAction.setSelected(saveGenNameSelected);
		 smilesAction.setSelected(saveSmilesSelected);
		 fieldsAction.setSelected(saveFieldsSelected);
		 molNameFontSize = saveMolNameFontSize;
		 genNameFontSize = saveGenNameFontSize;
		 smilesFontSize = saveSmilesFontSize;
		 fieldFontSize = saveFieldFontSize;
	 } else {
		 // Applied: each listener, in registration order, is sent a "showMolecules" event with
		 // this object as its source.
		 ActionEvent event =
		 new ActionEvent(this,0,"showMolecules");
		 for (int i=0; i<actionListeners.size(); i++) {
			 ((ActionListener)actionListeners.get(i)).actionPerformed(event);
		 }
	 }
 }

 /**
  * Both buttons report to dialogActionListener through their action commands "ok" and "cancel".
  */
 private JPanel createButtonPanel(JDialog dialog) {
	 JPanel panel = new JPanel();
	 dialog.getContentPane().add(panel);
	 JButton okButton;
	 panel.add(okButton = new JButton("OK"));
	 okButton.setActionCommand("ok");
	 okButton.setMnemonic('O');
	 okButton.addActionListener(dialogActionListener);
	 JButton cancelButton;
	 panel.add(cancelButton = new JButton("Cancel"));
	 cancelButton.setActionCommand("cancel");
	 cancelButton.setMnemonic('C');
	 cancelButton.addActionListener(dialogActionListener);
	 return panel;
 }

 /**
  * Start index and molecule count are editable only if subsetChangable was true when the panel was
  * built; Enter in either field applies the dialog.
  */
 private JPanel createSubsetPanel(JDialog dialog) {
	 JPanel panel;
	 dialog.getContentPane().add(panel = new JPanel());
	 panel.setBorder(BorderFactory.createCompoundBorder(
	 BorderFactory.createTitledBorder("Molecule subset to display"),
	 BorderFactory.createEmptyBorder(0,5,5,5)));
	 GridBagLayout gridbag;
	 panel.setLayout(gridbag = new GridBagLayout());
	 JLabel startAtLabel;
	 panel.add(startAtLabel = new JLabel("Starting index:"));
	 startAtLabel.setEnabled(subsetChangable);
	 GridBagConstraints c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.gridwidth = 1;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 c.insets.right = 10;
	 gridbag.setConstraints(startAtLabel,c);
	 panel.add(startAtField = new WholeNumberField(startAt,10,WholeNumberField.POSITIVE));
	 startAtField.setHorizontalAlignment(JTextField.RIGHT);
	 startAtField.setEnabled(subsetChangable);
	 startAtField.addActionListener(dialogActionListener);
	 c.gridx++;
	 gridbag.setConstraints(startAtField,c);
	 JLabel maxSizeLabel;
	 panel.add(maxSizeLabel = new JLabel("Number of molecules or 0:"));
	 maxSizeLabel.setEnabled(subsetChangable);
	 c.gridx = 0;
	 c.gridy++;
	 gridbag.setConstraints(maxSizeLabel,c);
	 // Unlike the start index field, this one adds the ZERO flag, matching the label's "or 0".
	 panel.add(maxSizeField = new WholeNumberField(maxSize,10,WholeNumberField.POSITIVE | WholeNumberField.ZERO));
	 maxSizeField.setHorizontalAlignment(JTextField.RIGHT);
	 maxSizeField.setEnabled(subsetChangable);
	 maxSizeField.addActionListener(dialogActionListener);
	 c.gridx++;
	 gridbag.setConstraints(maxSizeField,c);
	 return panel;
 }

 /**
  * Offers the three view types at indexes equal to the VH_ constants and keeps the other panels'
  * controls in step with the choice.
  */
 private JPanel createTableTypePanel(JDialog dialog) {
	 JPanel panel;
	 dialog.getContentPane().add(panel = new JPanel());
	 panel.setBorder(BorderFactory.createCompoundBorder(
	 BorderFactory.createTitledBorder("Table type"),
	 BorderFactory.createEmptyBorder(0,5,5,5)));
	 GridBagLayout gridbag;
	 panel.setLayout(gridbag = new GridBagLayout());
	 GridBagConstraints c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.gridwidth = 1;
	 c.weightx = 1.0;
	 c.insets.right = 10;
	 panel.add(viewHandlerCombo = new JComboBox(new String[]{"Automatic",
																	  "Molecule matrix", "Spreadsheet"}));
	 viewHandlerCombo.setActionCommand("viewHandler");
	 viewHandlerCombo.setSelectedIndex(viewHandlerType);
	 viewHandlerCombo.addItemListener(new ItemListener() {
		 public void itemStateChanged(ItemEvent e) {
			 if (e.getStateChange() == ItemEvent.SELECTED){
				 int selectedIndex = ((JComboBox)e.getSource()).getSelectedIndex();
				 // Choosing the molecule matrix hides fields and choosing the spreadsheet shows
				 // them. Automatic leaves the Show Fields box as it is. Only the controls that
				 // belong to the chosen type stay enabled; Automatic enables them all.
				 if (selectedIndex == VH_GRIDBAG || selectedIndex == VH_SPREADSHEET){
					 fieldsAction.setSelected(selectedIndex == VH_SPREADSHEET);
				 }
				 // Uses controls of the size panel, which is built right after this panel and
				 // before the user can change the combo.
				 maxRowsCombo.setEnabled(selectedIndex != VH_SPREADSHEET);
				 maxColsCombo.setEnabled(selectedIndex != VH_SPREADSHEET);
				 columnWidthField.setEnabled(selectedIndex != VH_GRIDBAG);
				 rowHeightField.setEnabled(selectedIndex != VH_GRIDBAG);
			 }
		 }
	 });
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(viewHandlerCombo,c);
	 return panel;
 }

 /**
  * Two groups of settings: row height and column width in pixels at grid columns 0 to 2, and row
  * and column limits at grid columns 3 and 4.
  */
 private JPanel createSizePanel(JDialog dialog) {
	 JPanel panel;
	 dialog.getContentPane().add(panel = new JPanel());
	 panel.setBorder(BorderFactory.createCompoundBorder(
	 BorderFactory.createTitledBorder("Size of visible part"),
	 BorderFactory.createEmptyBorder(0,5,5,5)));
	 GridBagLayout gridbag;
	 panel.setLayout(gridbag = new GridBagLayout());
	 JLabel rowHeightLabel;
	 panel.add(rowHeightLabel = new JLabel("Row height:",JLabel.LEFT));
	 GridBagConstraints c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.gridwidth = 1;
	 c.weightx = 0;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets.right = 10;
	 gridbag.setConstraints(rowHeightLabel,c);
	 panel.add(rowHeightField = new WholeNumberField(rowHeight,4,WholeNumberField.POSITIVE));
	 rowHeightField.setHorizontalAlignment(JTextField.RIGHT);
	 rowHeightField.setEnabled((viewHandlerType == VH_SPREADSHEET) ||
							   (viewHandlerType == VH_AUTO));
	 rowHeightField.addActionListener(dialogActionListener);
	 c.gridx++;
	 c.insets.right = 0;
	 gridbag.setConstraints(rowHeightField,c);
	 c.gridx++;
	 c.insets.right = 20;
	 c.weightx = 1;
	 gridbag.setConstraints(panel.add(new JLabel("px",JLabel.LEFT)),c);
	 JLabel columnWidthLabel;
	 panel.add(columnWidthLabel = new JLabel("Column width:",JLabel.LEFT));
	 c.gridx = 0;
	 c.gridy++;
	 c.weightx = 0;
	 gridbag.setConstraints(columnWidthLabel,c);
	 panel.add(columnWidthField = new WholeNumberField(columnWidth,4,WholeNumberField.POSITIVE | WholeNumberField.ZERO));
	 columnWidthField.setHorizontalAlignment(JTextField.RIGHT);
	 columnWidthField.setEnabled((viewHandlerType == VH_SPREADSHEET) ||
								 (viewHandlerType == VH_AUTO));
	 columnWidthField.addActionListener(dialogActionListener);
	 c.gridx++;
	 c.insets.right = 0;
	 gridbag.setConstraints(columnWidthField,c);
	 c.gridx++;
	 c.insets.right = 20;
	 c.weightx = 1;
	 gridbag.setConstraints(panel.add(new JLabel("px",JLabel.LEFT)),c);
	 c.gridx++;
	 JLabel maxRowsLabel;
	 panel.add(maxRowsLabel = new JLabel("Max. Rows:",JLabel.LEFT));
	 c.gridy = 0;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.weightx = 1;
	 c.anchor = GridBagConstraints.CENTER;
	 c.insets.right = 10;
	 gridbag.setConstraints(maxRowsLabel,c);
	 // Entries "1" to "99" sit at indexes 0 to 98 and "?" at 99, so index + 1 is the limit, with
	 // "?" read back as 100.
	 String[] sizes = new String[100];
	 for (int i=0; i<sizes.length-1; i++) {
		 sizes[i] = String.valueOf(i+1);
	 }
	 sizes[sizes.length-1] = "?";
	 panel.add(maxRowsCombo = new JComboBox(sizes));
	 // A limit of 4 selects index 3; any limit of 100 or more selects "?". A limit of 0 gives
	 // index -1, which leaves nothing selected.
	 maxRowsCombo.setSelectedIndex((maxRows <= sizes.length) ? maxRows-1 : sizes.length-1);
	 maxRowsCombo.setEnabled((viewHandlerType == VH_GRIDBAG) ||
							 (viewHandlerType == VH_AUTO));
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(maxRowsCombo,c);
	 JLabel maxColsLabel;
	 panel.add(maxColsLabel = new JLabel("Max. Columns:",JLabel.LEFT));
	 c.gridx = 3;
	 c.gridy++;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.anchor = GridBagConstraints.CENTER;
	 gridbag.setConstraints(maxColsLabel,c);
	 panel.add(maxColsCombo = new JComboBox(sizes));
	 maxColsCombo.setSelectedIndex((maxCols <= sizes.length) ? maxCols-1 : sizes.length-1);
	 maxColsCombo.setEnabled((viewHandlerType == VH_GRIDBAG) ||
							 (viewHandlerType == VH_AUTO));
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(maxColsCombo,c);
	 return panel;
 }

 /**
  * Builds one row per label kind (check box, font label, font combo) and the field chooser below
  * them; each label and combo starts enabled only if its action is selected.
  */
 private JPanel createFieldsPanel(JDialog dialog) {
	 JPanel panel;
	 dialog.getContentPane().add(panel = new JPanel());
	 panel.setBorder(BorderFactory.createCompoundBorder(
	 BorderFactory.createTitledBorder("Fields"),
	 BorderFactory.createEmptyBorder(0,5,5,5)));
	 GridBagLayout gridbag;
	 panel.setLayout(gridbag = new GridBagLayout());
	 panel.add(fieldsCheckBox = new ActionCheckBox(fieldsAction));
	 GridBagConstraints c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.gridwidth = 1;
	 c.weightx = 1;
	 c.weighty = 1;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 c.insets.right = 10;
	 gridbag.setConstraints(fieldsCheckBox,c);
	 panel.add(fieldsFontLabel = new JLabel("Font Size:",JLabel.RIGHT));
	 fieldsFontLabel.setEnabled(getFieldsShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.anchor = GridBagConstraints.CENTER;
	 gridbag.setConstraints(fieldsFontLabel,c);
	 Integer[] fontSizes = new Integer[FONT_SIZES.length];
	 // An index of -1 means the stored size is not offered, and the combo then falls back to its
	 // first entry (8).
	 int fieldFontIndex = FONT_SIZE_INDEXES[fieldFontSize];
	 int molNameFontIndex = FONT_SIZE_INDEXES[molNameFontSize];
	 int genNameFontIndex = FONT_SIZE_INDEXES[genNameFontSize];
	 int smilesFontIndex = FONT_SIZE_INDEXES[smilesFontSize];
	 // Boxes the sizes so the four font combos list them as numbers in the same order as
	 // FONT_SIZES.
	 for (int i=0; i<fontSizes.length; i++) {
		 fontSizes[i] = new Integer(FONT_SIZES[i]);
	 }
	 panel.add(fieldFontCombo = new JComboBox(fontSizes));
	 fieldFontCombo.setSelectedIndex((fieldFontIndex >= 0) ? fieldFontIndex : 0);
	 fieldFontCombo.setEnabled(getFieldsShown());
	 fieldFontCombo.setActionCommand("fieldFontSize");
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(fieldFontCombo,c);
	 panel.add(molNameCheckBox = new ActionCheckBox(molNameAction));
	 c.gridx = 0;
	 c.gridy++;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(molNameCheckBox,c);
	 panel.add(molNameFontLabel = new JLabel("Font Size:",JLabel.RIGHT));
	 molNameFontLabel.setEnabled(isMolNameShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.anchor = GridBagConstraints.CENTER;
	 gridbag.setConstraints(molNameFontLabel,c);
	 panel.add(molNameFontCombo = new JComboBox(fontSizes));
	 molNameFontCombo.setSelectedIndex((molNameFontIndex >= 0) ? molNameFontIndex : 0);
	 molNameFontCombo.setEnabled(isMolNameShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(molNameFontCombo,c);
	 panel.add(genNameCheckBox = new ActionCheckBox(genNameAction));
	 c.gridx = 0;
	 c.gridy++;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(genNameCheckBox,c);
	 panel.add(genNameFontLabel = new JLabel("Font Size:",JLabel.RIGHT));
	 genNameFontLabel.setEnabled(isGenNameShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.anchor = GridBagConstraints.CENTER;
	 gridbag.setConstraints(genNameFontLabel,c);
	 panel.add(genNameFontCombo = new JComboBox(fontSizes));
	 genNameFontCombo.setSelectedIndex((genNameFontIndex >= 0) ? genNameFontIndex : 0);
	 genNameFontCombo.setEnabled(isGenNameShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(genNameFontCombo,c);
	 panel.add(smilesCheckBox = new ActionCheckBox(smilesAction));
	 c.gridx = 0;
	 c.gridy++;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(smilesCheckBox,c);
	 panel.add(smilesFontLabel = new JLabel("Font Size:",JLabel.RIGHT));
	 smilesFontLabel.setEnabled(isSMILESShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.anchor = GridBagConstraints.CENTER;
	 gridbag.setConstraints(smilesFontLabel,c);
	 panel.add(smilesFontCombo = new JComboBox(fontSizes));
	 smilesFontCombo.setSelectedIndex((smilesFontIndex >= 0) ? smilesFontIndex : 0);
	 smilesFontCombo.setEnabled(isSMILESShown());
	 c.gridx++;
	 c.fill = GridBagConstraints.NONE;
	 c.anchor = GridBagConstraints.NORTHWEST;
	 gridbag.setConstraints(smilesFontCombo,c);
	 c.gridx = 0;
	 c.gridy++;
	 c.gridwidth = 3;
	 // The chooser gets all collected names and the current selection, spans the three columns,
	 // and is enabled only while Show Fields is selected.
	 panel.add(twoLists = new TwoLists(fieldNames,selectedFields,autoSelectFields));
	 twoLists.setListFont(listFont);
	 twoLists.setEnabled(fieldsAction.isSelected());
	 gridbag.setConstraints(twoLists,c);
	 return panel;
	}

 /**
  * Reads every control back into the settings; the dialog must have been built, since only the
  * generated name font combo is checked for null.
  */
 private void applySettings() {
	 startAt = startAtField.getValue();
	 maxSize = maxSizeField.getValue();
	 // The combo index equals the VH_ constant; e.g. "Spreadsheet" at index 2 gives
	 // VH_SPREADSHEET.
	 viewHandlerType = (viewHandlerCombo != null) ?
	 viewHandlerCombo.getSelectedIndex() : VH_GRIDBAG;
	 // When the owner is a ViewPanel its user settings get the new layout too; for any other owner
	 // the cast fails and the exception is ignored.
	 try {
		 ((ViewPanel)owner).getUserSettings().setViewLayout(viewHandlerType);
	 }
	 catch (ClassCastException ex) {}
	 rowHeight = rowHeightField.getValue();
	 columnWidth = columnWidthField.getValue();
	 // Index + 1 reverses the combo fill, e.g. "?" at index 99 gives 100.
	 maxRows = maxRowsCombo.getSelectedIndex()+1;
	 maxCols = maxColsCombo.getSelectedIndex()+1;
	 // Combo index to size, e.g. index 4 gives FONT_SIZES[4] = 12.
	 fieldFontSize = FONT_SIZES[fieldFontCombo.getSelectedIndex()];
	 molNameFontSize = FONT_SIZES[molNameFontCombo.getSelectedIndex()];
	 if (genNameFontCombo != null) {
		 genNameFontSize = FONT_SIZES[genNameFontCombo.getSelectedIndex()];
	 }
	 smilesFontSize = FONT_SIZES[smilesFontCombo.getSelectedIndex()];
	 // The selection now counts as chosen, so initFields keeps it; whether new fields are selected
	 // automatically follows the chooser's getAllSelected.
	 selectedFields = twoLists.getListData2();
	 selectedFieldsStale = false;
	 autoSelectFields = twoLists.getAllSelected();
	 // accepted is cleared after hiding; the modal setVisible in showDialogInternal returns only
	 // once this event handler has finished, so it sees false.
	 dialog.setVisible(false);
	 accepted = false;
 }

 /**
  * Walks up the parent chain from the owner to the first Window, returning null when the owner is
  * null or not inside any window.
  */
 private Window getOwnerWindow() {
	 Component owner = this.owner;
	 while (owner != null) {
		 if (owner instanceof Window) {
			 return (Window)owner;
		 }
		 owner = owner.getParent();
	 }
	 return null;
 }
}
