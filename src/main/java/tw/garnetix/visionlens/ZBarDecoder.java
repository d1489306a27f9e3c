/*
 * Decodes a barcode from one grayscale frame with a ZBar ImageScanner and returns the first symbol
 * found as a Result, or null if none was found.
 */
package tw.garnetix.visionlens;

import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarDecoder {
	
	 static {
	        System.loadLibrary("iconv");
	    }
	    
	    ImageScanner scanner = new ImageScanner();

	    public ZBarDecoder() {
	        // With a density of 3, the scanner checks every third row and every third column,
	        // which is faster but can miss thin codes.
	        scanner.setConfig(0, Config.X_DENSITY, 3);
	        scanner.setConfig(0, Config.Y_DENSITY, 3);
	    }
	    
	    public Result decodeBarcode (byte[] data, int width, int height) {
	    	// "Y800" means one byte of gray per pixel, so data must be at least width*height
	    	// bytes; for example, 640x480 needs 307200 bytes.
	    	Image barcode = new Image(width, height, "Y800");
	    	barcode.setData(data);

	    	Result result = null;
	    	int isDecode = scanner.scanImage(barcode);
	    	// scanImage returns how many symbols it found. With more than one, only the first one
	    	// the iterator yields is kept.
	    	if (isDecode != 0) {
	    		SymbolSet syms = scanner.getResults();
	    		for (Iterator<Symbol> iterator = syms.iterator(); iterator.hasNext();) {
	    			Symbol sym = iterator.next();
	    			result = new Result(sym.getType(), sym.getData());
	    			break;
	    		}
	    	}

	    	return result;
	    }
	    
	    /**
	     * An inner, non-static class that holds the ZBar symbol type code and the decoded text.
	     */
	    public class Result {
	    	private int type;
	    	private String data;
	    	
	    	public Result (int type, String data) {
	    		this.type = type;
	    		this.data = data;
	    	}
	    	
	    	public int getType () { return type; }
	    	public String getData () { return data; }
	    }
}
