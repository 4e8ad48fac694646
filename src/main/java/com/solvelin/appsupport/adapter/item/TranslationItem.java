package com.solvelin.appsupport.adapter.item;

/** A translatable string resource with its English text. */
public class TranslationItem {

    public final String englishString;
    public final int resourceId;

    public TranslationItem(String englishString, int resourceId) {
        this.englishString = englishString;
        this.resourceId = resourceId;
    }
}
