/*
 * Holds one row for MyAdapter: name and detail are fixed at construction, selected follows the
 * row's checkbox, and widoczny decides whether that checkbox is visible.
 */
package dalvenor.kamap.miejsca;

public class Model {
	
	private String name;
	private boolean selected;
	private String detail;
    private boolean widoczny;
	
	public Model(String name, boolean selected, String detail,  boolean widoczny  ) {
		this.name = name;
		this.selected = selected;
		this.detail = detail;
        this.widoczny = widoczny;
	}

	public String getDetail() {
		return detail;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

    public boolean isWidoczny(){return widoczny;}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

    public void setWidoczny(boolean widoczny){
        this.widoczny = widoczny;
    }

}
