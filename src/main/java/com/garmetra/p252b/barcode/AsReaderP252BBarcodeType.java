/*
 * Lists the barcode symbologies a decode result can report, each paired with the human-readable
 * label that toString returns.
 */
package com.garmetra.p252b.barcode;

/**
 * 功能：条码类型
 */
public enum AsReaderP252BBarcodeType {
    /**
     * BarcodeTypeNoRead is first, so its ordinal is 0; constants keep declaration order for
     * ordinal() and values(), so inserting or moving one shifts every later ordinal.
     */
    BarcodeTypeNoRead("UNKNOWNTYPE"),
    BarcodeTypeCode39("Code39"),
    BarcodeTypeCode11("Code11"),
    BarcodeTypeCodabar("Codabar"),
    BarcodeTypeEAN13("EAN-13"),
    BarcodeTypeCode128("Code128"),
    BarcodeTypeEAN13With2Supps("EAN-13 with 2 Supps."),
    BarcodeTypeIndustrial2Of5("Industrial 2 of 5"),
    BarcodeTypeEAN13With5Supps("EAN-13 with 5 Supps."),
    BarcodeTypeIATA2Of5("IATA 2 of 5"),
    BarcodeTypeMSI("MSI"),
    BarcodeTypeInterleaved2Of5("Interleaved 2 of 5"),
    BarcodeTypeEAN128("EAN-128"),
    BarcodeTypeCode93("Code93"),
    BarcodeTypeUPCE1("UPC-E1"),
    BarcodeTypeUPCA("UPC-A"),
    BarcodeTypeUPCE1With2Supps("UPC-E1 with 2 Supps."),
    BarcodeTypeUPCE1With5Supps("UPC-E1 with 5 Supps."),
    BarcodeTypeUPCAWith2Supps("UPC-A with 2 Supps."),
    BarcodeTypeTriopticCode39("Trioptic Code39"),
    BarcodeTypeUPCE0("UPC-E"),
    BarcodeTypeBooklandEAN("Bookland EAN"),
    BarcodeTypeUPCE0With2Supps("UPC-E with 2 Supps."),
    BarcodeTypeCouponCode("Coupon Code"),
    BarcodeTypeUPCE0With5Supps("UPC-E with 5 Supps."),
    BarcodeTypeGS1DataBarLimitedRSSLimited("GS1 DataBar Limited (RSS-Limited)"),
    BarcodeTypeEAN8("EAN-8"),
    BarcodeTypeGS1DataBarRSS14("GS1 DataBar (RSS-14)"),
    BarcodeTypeEAN8With2Supps("EAN-8 with 2 Supps."),
    BarcodeTypeGS1DataBarExpandedRSSExpanded("GS1 DataBar Expanded (RSS-Expanded)"),
    BarcodeTypeEAN8With5Supps("EAN-8 with 5 Supps."),
    BarcodeTypeMatrix2Of5("Matrix 2 of 5"),
    BarcodeTypeChinaPostChinese2Of5("China Post (Chinese 2 of 5)"),
    BarcodeTypeCode32("Code32"),
    BarcodeTypeUKPlessey("UK Plessey"),
    BarcodeTypeISBT128("ISBT128"),
    BarcodeTypePDF417("PDF417"),
    BarcodeTypeAztec("Aztec"),
    BarcodeTypeMicroPDF417("MicroPDF417"),
    BarcodeTypeQR("QR"),
    BarcodeTypeDataMatrix("DataMatrix"),
    BarcodeTypeMicroQR("Micro QR"),
    BarcodeTypeHanXinCode("HanXin Code"),
    BarcodeTypeMaxicode("Maxicode"),
    BarcodeTypeITF14("ITF-14"),
    BarcodeTypeITF6("ITF-6"),
    BarcodeTypeAIM128("AIM 128"),
    BarcodeTypeISSN("ISSN"),
    BarcodeTypeISBN("ISBN"),
    BarcodeTypeGS1Databar("GS1-Databar");

    /**
     * Stores the display label only; the built-in Enum.name() is final and still returns the
     * constant identifier, such as BarcodeTypeQR, while toString returns QR.
     */
    AsReaderP252BBarcodeType(String name) {
        this.name = name;
    }

    private String name;

    /**
     * Overridden so string formatting, as in the decode event toString methods, prints the label,
     * for example "EAN-13 with 2 Supps." for BarcodeTypeEAN13With2Supps.
     */
    @Override
    public String toString() {
        return name;
    }
}
