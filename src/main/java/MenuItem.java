/**
 * Holds one menu entry: a label, its option strings with a selected index, a type code, and
 * previous and next links that chain entries into a list. Types 4 and 6 to 14 start disabled.
 * setSelectedOption replaces the text of the selected option. The static tables hold per-type
 * codes and flags, and typeCounts is a per-type counter array of the same length.
 */
public final class MenuItem
{

	public static final int[] typeCodes =
	{ 1, 1, 2, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Menu Config : enable / disable items
	 */
	public static final boolean typeEnabled[] =
	{ true, true, true, false, true, false, false, false, true, false, false, false, false, false, false };

	public static int typeCounts[] = new int[typeCodes.length];
	public MenuItem previous;
	public MenuItem next;
	public String label;
	public String[] options;
	public int selected;
	public int type;

	public boolean enabled = true;

	public MenuItem(String label, String[] options, int type)
	{
		this.label = label;
		this.options = options;
		this.type = type;

		switch (type)
		{
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			enabled = false;
			break;
		}
	}

	public final int getOptionCount()
	{
		return options.length;
	}

	public final void setSelectedOption(String str)
	{
		options[selected] = str;
	}
}
