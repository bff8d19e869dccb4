package com.example.bbc.dataModels;

public final class PrinterData {
    public static final String[] series = {"TM-m10 Series",
            "TM-m30 Series",
            "TM-P20 Series",
            "TM-P60 Series",
            "TM-P60II Series",
            "TM-P80 Series",
            "TM-T20 Series",
            "TM-T60 Series",
            "TM-T70 Series",
            "TM-T81 Series",
            "TM-T82 Series",
            "TM-T83 Series",
            "TM-T88 Series",
            "TM-T90 Series",
            "TM-T90KP Series",
            "TM-U220 Series",
            "TM-U330 Series",
            "TM-L90 Series",
            "TM-H6000 Series"};

    public static final int[][] fonts = {{35, 42, 46},  // TM-m10 Series
        {48, 57, 64},   // TM-m30 Series
        {42, 38, 48},   // TM-P20 Series
        {35, 42, 52},   // TM-P60 Series
        {36, 43, 54},   // TM-P60II Series
        {36,43, 54},    // TM-P80 Series
        {35, 46},       // TM-T20 Series
        {52, 42, 35},   // TM-T60 Series
        {56, 42},       // TM-T70 Series
        {42, 56},       // TM-T81 Series
        {48, 64},       // TM-T82 Series
        {48, 64},       // TM-T83 Series
        {56, 42},       // TM-T88 Series
        {56, 42},       // TM-T90 Series
        {56, 42},       // TM-T90KP Series
        {40, 42, 33, 35},   // TM-U220 Series
        {40, 42},       // TM-U330 Series
        {48, 64},       // TM-L90 series
        {56, 42}     // TM-H6000 series
    };

    public static final int[] InsufficientPaperWidthPrintersIndex = {2};
}
