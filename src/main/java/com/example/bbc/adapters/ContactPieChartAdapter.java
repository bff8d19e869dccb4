/*
 * Feeds a contact's per-family sales to a pie chart, acting as its data source and building its
 * series, label, legend and style. The constructor first records every family id in the original
 * order, then, when there are more than five entries, folds all from the fifth onward into one
 * "others" slice, so getDataCount, getLabel and getValue describe the slices while families keeps
 * the original ids. getFamiliesAtIndex maps a selected slice back to the family ids behind it. The
 * list passed in is changed in place by the folding.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.graphics.Color;

import com.dalvotix.dxcharts.Legend;
import com.dalvotix.dxcharts.LegendHorizontalPosition;
import com.dalvotix.dxcharts.LegendOrientation;
import com.dalvotix.dxcharts.LegendStyle;
import com.dalvotix.dxcharts.LegendVerticalPosition;
import com.dalvotix.dxcharts.PieChartStyle;
import com.dalvotix.dxcharts.PieSeries;
import com.dalvotix.dxcharts.PieSeriesData;
import com.dalvotix.dxcharts.PieSeriesLabel;
import com.dalvotix.dxcharts.PieSeriesLabelPosition;
import com.dalvotix.dxcharts.PieSeriesLabelStyle;
import com.dalvotix.dxcharts.TextStyle;
import com.example.bbc.dataModels.ContactBestseller;
import com.example.bbc.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class ContactPieChartAdapter implements PieSeriesData {

    private final Context context;
    /**
     * Holds the caller's own list, which groupBestsellers shortens and appends to.
     */
    private List<ContactBestseller> bestsellers = new ArrayList<>();

    /**
     * Family ids in their order before folding; its indexes line up with slice indexes for the
     * first four slices.
     */
    private final List<Integer> families = new ArrayList<>();
    private final int totalNumberOfFamilies = 5;

    public ContactPieChartAdapter(Context context, List<ContactBestseller> bestSellers) {
        this.context = context;
        this.bestsellers = bestSellers;
        // fillFamiliesList must run before groupBestsellers, or the ids of the folded entries
        // would be lost and getFamiliesAtIndex could not return them.
        fillFamiliesList();
        groupBestsellers();
    }

    @Override
    public String getLabel(int i) {
        return bestsellers.get(i).ProductFamilyName;
    }

    @Override
    public double getValue(int i) {
        return bestsellers.get(i).SalesNetValue;
    }

    @Override
    public int getDataCount() {
        return bestsellers.size();
    }

    /**
     * With more than five entries, walks from the last index down to index 4, adding each Quantity
     * and SalesNetValue into the others entry and removing it, then appends others with id -1. For
     * seven entries, indexes 6, 5 and 4 are folded, leaving four families plus others, five slices
     * in all. Five or fewer entries are left unchanged.
     */
    private void groupBestsellers() {
        if (bestsellers.size() > totalNumberOfFamilies) {
            ContactBestseller others = new ContactBestseller();
            others.ProductFamilyName = context.getString(R.string.GeneralOthers);
            others.ProductFamilyId = -1;
            others.Quantity = 0.0;
            others.SalesNetValue = 0.0;
            for (int i = bestsellers.size() - 1; i >= totalNumberOfFamilies - 1; i--) {
                others.Quantity = others.Quantity + bestsellers.get(i).Quantity;
                others.SalesNetValue = others.SalesNetValue + bestsellers.get(i).SalesNetValue;
                bestsellers.remove(i);
            }
            bestsellers.add(others);
        }
    }

    private void fillFamiliesList() {
        for (ContactBestseller bestseller : bestsellers) {
            families.add(bestseller.ProductFamilyId);
        }
    }

    /**
     * Slices 0 to 3 map to one family; slice 4 returns every id from index 4 on. With seven
     * original entries, index 4 gives the ids at 4, 5 and 6; with exactly five, only the id at 4.
     */
    public ArrayList<Integer> getFamiliesAtIndex(int selectedIndex) {
        ArrayList<Integer> selectedFamilies = new ArrayList<>();
        if (selectedIndex < totalNumberOfFamilies - 1) {
            selectedFamilies.add(families.get(selectedIndex));
        } else {
            for (int i = selectedIndex; i < families.size(); i++) {
                selectedFamilies.add(families.get(i));
            }
        }
        return selectedFamilies;
    }

    /**
     * The series reads its values through this object's getLabel, getValue and getDataCount, so it
     * shows the grouped slices.
     */
    public PieSeries getPieSeries() {
        PieSeries pieSeries = new PieSeries();
        pieSeries.setData(this);
        pieSeries.setLabel(getLabel());
        return pieSeries;
    }

    /**
     * Places the legend at the left, below the chart, laid out left to right on the dashboard
     * background colour.
     */
    public Legend getLegend() {
        Legend legend = new Legend();
        legend.setHorizontalPosition(LegendHorizontalPosition.LEFT);
        legend.setVerticalPosition(LegendVerticalPosition.BOTTOM_OUTSIDE);
        legend.setOrientation(LegendOrientation.LEFT_TO_RIGHT);
        LegendStyle style = new LegendStyle();
        style.setBackgroundColor(context.getResources().getColor(R.color.dashboardBackground));
        legend.setStyle(style);
        return legend;
    }

    public PieChartStyle getStyle() {
        PieChartStyle style = new PieChartStyle();
        style.setPalette(getColors());
        style.setBackgroundColor(context.getResources().getColor(R.color.dashboardBackground));
        return style;
    }

    /**
     * Slice labels are black text at size 40, use a pattern ending in a percent sign and are
     * placed with the TWO_COLUMNS position.
     */
    private PieSeriesLabel getLabel() {
        PieSeriesLabel label = new PieSeriesLabel();
        TextStyle textStyle = new TextStyle();
        textStyle.setColor(Color.BLACK);
        textStyle.setSize(40f);
        label.setStyle(new PieSeriesLabelStyle());
        label.getStyle().setTextStyle(textStyle);
        label.setTextPattern("{VP}%");
        label.setPosition(PieSeriesLabelPosition.TWO_COLUMNS);
        return label;
    }

    /**
     * One colour per slice in slice order, so palette entry i matches data index i, including the
     * others slice.
     */
    private int[] getColors() {
        int colors[] = new int[bestsellers.size()];
        for (int i = 0; i < bestsellers.size(); i++) {
            colors[i] = getColor(bestsellers.get(i).ProductFamilyId);
        }
        return colors;
    }

    // Hack to have different colors for each family
    private int getColor(int familyId) {
        // Java's remainder keeps the sign, so the others id -1 maps to family20, while ids such as
        // 3 and 23 share family3; other negative remainders reach the default branch.
        switch (familyId % 20) {
            case -1:
                return context.getResources().getColor(R.color.family20);
            case 0:
                return context.getResources().getColor(R.color.family0);
            case 1:
                return context.getResources().getColor(R.color.family1);
            case 2:
                return context.getResources().getColor(R.color.family2);
            case 3:
                return context.getResources().getColor(R.color.family3);
            case 4:
                return context.getResources().getColor(R.color.family4);
            case 5:
                return context.getResources().getColor(R.color.family5);
            case 6:
                return context.getResources().getColor(R.color.family6);
            case 7:
                return context.getResources().getColor(R.color.family7);
            case 8:
                return context.getResources().getColor(R.color.family8);
            case 9:
                return context.getResources().getColor(R.color.family9);
            case 10:
                return context.getResources().getColor(R.color.family10);
            case 11:
                return context.getResources().getColor(R.color.family11);
            case 12:
                return context.getResources().getColor(R.color.family12);
            case 13:
                return context.getResources().getColor(R.color.family13);
            case 14:
                return context.getResources().getColor(R.color.family14);
            case 15:
                return context.getResources().getColor(R.color.family15);
            case 16:
                return context.getResources().getColor(R.color.family16);
            case 17:
                return context.getResources().getColor(R.color.family17);
            case 18:
                return context.getResources().getColor(R.color.family18);
            case 19:
                return context.getResources().getColor(R.color.family19);
            default:
                return android.R.color.darker_gray;
        }
    }
}
