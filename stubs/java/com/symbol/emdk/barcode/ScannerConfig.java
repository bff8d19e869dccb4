// Stand-in for the Zebra EMDK class com.symbol.emdk.barcode.ScannerConfig (EMDK is not served by any
// registry): the decoder switches the app sets, called members only.
package com.symbol.emdk.barcode;

public class ScannerConfig {
    public static class Decoder {
        public boolean enabled;
    }

    public static class DecoderParams {
        public final Decoder code128 = new Decoder();
        public final Decoder code39 = new Decoder();
        public final Decoder upca = new Decoder();
        public final Decoder ean13 = new Decoder();
        public final Decoder qrCode = new Decoder();
    }

    public final DecoderParams decoderParams = new DecoderParams();
}
