/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner. It decodes for real with ZXing core:
 * the Y800 bytes are the luminance plane, read for QR, Code 39/93/128, EAN/UPC and ITF.
 * The scan density settings are accepted and not needed (ZXing picks its own rows).
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.ITF));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setConfig(int symbol, int config, int value) {}

    /** Returns the number of symbols found: 0 or 1. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                image.width, image.height, 0, 0, image.width, image.height, false);
        try {
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            results.symbols.add(new Symbol(typeOf(r.getBarcodeFormat()), r.getText()));
        } catch (ReaderException e) {
            // nothing found
        } finally {
            reader.reset();
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:  return Symbol.QRCODE;
            case CODE_39:  return Symbol.CODE39;
            case CODE_93:  return Symbol.CODE93;
            case CODE_128: return Symbol.CODE128;
            case EAN_13:   return Symbol.EAN13;
            case EAN_8:    return Symbol.EAN8;
            case UPC_A:    return Symbol.UPCA;
            case UPC_E:    return Symbol.UPCE;
            default:       return Symbol.I25;
        }
    }
}
