/*
 * Holds a height-width size that can be parsed from or printed as text like 210x297, swapped in
 * place, and checked for fit regardless of orientation.
 */
package calculator.descriptions;

public class Format  implements Cloneable{
	public int height;	// высота
	public int width;	// ширина

	public Format(int height, int width) {
		this.height = height;
		this.width = width;
	}

	public Format (String format){
		// Splits only on lowercase x, so 210x297 gives height 210 and width 297; spaces around the
		// x make parseInt fail.
		String[] parts = format.trim().split("x");
		this.height = Integer.parseInt(parts [0]);
		this.width = Integer.parseInt(parts [1]);
	}

	public Format (int[] format) throws Exception {
		if(format.length == 2) {
			this.height = format[0];
			this.width = format[1];
		} else {
			throw new Exception("input format has length not equal 2");
		}
	}

	@Override
	public String toString(){
		return height + "x" + width;
	}

	@Override
	public Format clone(){
		return new Format(height, width);
	}

	public void swap (){
		int temp = height;
		height = width;
		width = temp;
	}
	
	/**
	 * Compares longer side with longer side and shorter with shorter, so rotation is ignored:
	 * 30x20 fits 20x40 because 30<=40 and 20<=20.
	 */
	public boolean isMatching(Format mainFormat){
		if(
						Math.max(height, width) <= Math.max(mainFormat.height, mainFormat.width) &&
						Math.min(height, width) <= Math.min(mainFormat.height, mainFormat.width)
								){
			return true;
		}
		return false;
	}

	public int [] asArray(){
		int [] ans = new int[2];
		ans[0] = this.height;
		ans[1] = this.width;
		return ans;
	}
}
