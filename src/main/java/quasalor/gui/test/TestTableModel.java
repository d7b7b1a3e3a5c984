/*
 * Supplies a fixed, editable 3×3 table whose data is stored column by column. Each inner array
 * holds one column's values, so every lookup indexes [column][row]. Column names and classes come
 * from parallel arrays in the same order.
 */
package quasalor.gui.test;

import javax.swing.table.AbstractTableModel;

public class TestTableModel extends AbstractTableModel 
{
	private Object[][] table;
	private String [] cNames = 
		{
			"String",
			"Integer", 
			"Boolean"
		};
	
	private Class<?> [] cTypes =
		{
				String.class,
				Integer.class,
				Boolean.class
		};
    
    public TestTableModel() 
    {
        super();
        // Worked lookup: getValueAt(1, 0) reads table[0][1] and returns "Untitled". Each inner
        // array has its column's element type.
        table = new Object[][] { new String[]{"Emulator", "Untitled","dddd"}, new Integer[]{123, 0,0}, new Boolean[]{true, false,false} };
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
        return  table [ columnIndex] [ rowIndex ];
    }
    
    public int getRowCount() 
    {
        // Both counts are fixed at 3, matching the array sizes.
        return 3;
    }
    
    public int getColumnCount() 
    {
        return 3;
    }

	@Override
	public String getColumnName(int col) 
	{
		
		return cNames[col];
	}
	
	@Override
	public Class<?> getColumnClass(int col) 
	{
		// The declared class lets JTable show the Boolean column as check boxes and edit the
		// Integer column as a number.
		return cTypes[col];
	}
	
	/*
	 * Don't need to implement this method unless your table's
	 * editable.
	 */
	public boolean isCellEditable(int row, int col)
	{
		return true;
	}
	
	/*
	 * Don't need to implement this method unless your table's
	 * data can change.
	 */
	public void setValueAt(Object value, int row, int col) 
	{
		// Because each column array is typed, storing a value of another class throws
		// ArrayStoreException.
		table[col][row] = value;
	}
}
