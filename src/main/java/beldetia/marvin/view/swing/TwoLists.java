package beldetia.marvin.view.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * This class creates a panel with two scrolling lists next to each other with
 * four buttons for handling the listitems.
 * <UL>
 *  <LI>items selected in the list on the left can be copied to the list on the
 *      right by the Add button, and all items of the list on the left can be
 *      copied to the list on the right by the Add All button.</LI>
 *  <LI>the selected items in the list on the right can be deleted by the Remove
 *      button and all items from the right list can be deleted with Remove All
 *      button.</LI>
 * </UL>
 */
public class TwoLists
 extends JPanel
 implements ActionListener
{
	/**
	 * Creates a TwoLists object.
	 */
	public TwoLists(String[] sl1,String[] sl2,boolean allSelected)
	{
		this.allSelected = allSelected;
		
		if(sl1 == null)
			sl1 = new String[0];
		// Copies the caller's arrays, and null becomes an empty list.
		listData1 = new String[sl1.length];
		System.arraycopy(sl1,0,listData1,0,sl1.length);
		// The JList is built from the same copy held in listData1.
		sl1 = listData1;

		if(sl2 == null)
			sl2 = new String[0];
		listData2 = new String[sl2.length];
		System.arraycopy(sl2,0,listData2,0,sl2.length);
		sl2 = listData2;

		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);

		JScrollPane sp1 = new JScrollPane((list1 = new JList(sl1)),
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
			  createTitledBorder("Available"),BorderFactory.
			  createEmptyBorder(0,5,5,5)));
		list1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list1.setFixedCellWidth(100);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(sp1,gbc);
		this.add(sp1);

		JPanel p = this.createButtonPanel();
		gbc.gridx++;
		// The button column keeps its natural width while both lists share the extra width.
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbl.setConstraints(p,gbc);
		this.add(p);

		JScrollPane sp2 = new JScrollPane((list2 = new JList(sl2)),
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
			  createTitledBorder("Selected"),BorderFactory.
			  createEmptyBorder(0,5,5,5)));
		list2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list2.setFixedCellWidth(100);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(sp2,gbc);
		this.add(sp2);
	}



	/**
	 * True only after Add All, until Remove or Remove All. Add never sets it, even if every item
	 * ends up on the right.
	 */
	public boolean getAllSelected()
	{
		return allSelected;
	}



	/**
	 * Handles ActionEvents fired by Add, Remove, Add All and Remove All buttons.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(cmd.equals("add") || cmd.equals("addAll") ||
			cmd.equals("remove") || cmd.equals("removeAll"))
		{
			// Collects the new content of the right list. Remove All leaves it empty.
			Vector v = new Vector();
			if(cmd.equals("add"))
			{
				// Add the selected items from list1.
				int[] indices = list1.getSelectedIndices();
				// With nothing selected, Add returns without changing the list or firing an event.
				if(indices.length == 0)
					return;
				// Existing right items stay first. New items follow in left-list order, and equal
				// strings are skipped.
				for(int i = 0; i < listData2.length; i++)
					v.addElement(listData2[i]);
				for(int i = 0; i < indices.length; i++)
				{
					String s = listData1[indices[i]];
					if(!v.contains(s))
						v.addElement(s);
				}
				list1.clearSelection();
			}
			else if(cmd.equals("addAll"))
			{
				allSelected = true;
				// Add all items from list1.
				for(int i = 0; i < listData2.length; i++)
					v.addElement(listData2[i]);
				for(int i = 0; i < listData1.length; i++)
				{
					String s = listData1[i];
					if(!v.contains(s))
						v.addElement(s);
				}
			}
			else if(cmd.equals("remove"))
			{
				allSelected = false;
				// Remove selected elements.
				for(int i = 0; i < listData2.length; i++)
					if(!list2.isSelectedIndex(i))
						v.addElement(listData2[i]);
				// With nothing selected, Remove returns without firing an event, but allSelected
				// has already been cleared.
				if(v.size() == listData2.length)
					return;

				list2.clearSelection();
			}
			else // removeAll
			{
				allSelected = false;
			}
			String[] sl = new String[v.size()];
			v.copyInto(sl);
			list2.setListData(sl);
			String[] oldData = listData2;
			listData2 = sl;
			// A new array is built every time, so listeners are notified even when the contents
			// are unchanged.
			firePropertyChange("listData2",oldData,sl);
			return;
		}
	}



	/**
	 * Creates Button panel.
	 */
	private JPanel createButtonPanel()
	{
		JPanel p = new JPanel();
		GridBagLayout gbl;
		p.setLayout(gbl = new GridBagLayout());
		p.add(addButton = new JButton("Add"));
		addButton.setActionCommand("add");
		addButton.addActionListener(this);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0.0;
		gbl.setConstraints(addButton,gbc);
		p.add(removeButton = new JButton("Remove"));
		removeButton.setActionCommand("remove");
		removeButton.addActionListener(this);
		gbc.gridy++;
		gbl.setConstraints(removeButton,gbc);
		p.add(addAllButton = new JButton("Add All"));
		addAllButton.setActionCommand("addAll");
		addAllButton.addActionListener(this);
		// A 10-pixel gap above Add All separates the two button pairs. The insets are reset for
		// Remove All.
		gbc.insets = new Insets(10,0,0,0);
		gbc.gridy++;
		gbl.setConstraints(addAllButton,gbc);
		p.add(removeAllButton = new JButton("Remove All"));
		removeAllButton.setActionCommand("removeAll");
		removeAllButton.addActionListener(this);
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridy++;
		gbl.setConstraints(removeAllButton,gbc);

		return p;
	}



	/**
	 * Enables / disables components of panel.
	 */
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		list1.setEnabled(enable);
		list2.setEnabled(enable);
		addButton.setEnabled(enable);
		addAllButton.setEnabled(enable);
		removeButton.setEnabled(enable);
		removeAllButton.setEnabled(enable);
	}



	/**
	 * Returns listData2 (elements of right list).
	 */
	public String[] getListData2()
	{
		// Returns the internal array, not a copy.
		return listData2;
	}



	/**
	 * Sets listData2 (elements of right list).
	 * @param listData2
	 * the elements of the right list
	 */
	public void setListData2(String[] listData2)
	{
		// Stores the given array as is, without copying it, firing a property change or touching
		// allSelected.
		this.listData2 = listData2;
		list2.setListData(listData2);
	}



	/**
	 * Sets fonts of lists.
	 * @param f font of both lists
	 */
	public void setListFont(Font f)
	{
		list1.setFont(f);
		list2.setFont(f);
	}



	/** Elements of left list. */
	private String[] listData1;
	/** Elements of right list. */
	private String[] listData2;

	/** Left List. */
	private JList list1;

	/** Right List. */
	private JList list2;

	/** Add JButton. */
	private JButton addButton;
	/** Add All JButton. */
	private JButton addAllButton;
	/** Remove JButton. */
	private JButton removeButton;
	/** Remove All JButton. */
	private JButton removeAllButton;

	private boolean allSelected = false;
}
