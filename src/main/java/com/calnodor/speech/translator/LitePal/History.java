/*
 * Stores one translation as a LitePal row: the source and target text, a star flag, and both
 * languages. Each language is kept as an index into LanguageManager's list, together with the code
 * and English name looked up at the moment the index is set. The code and name are copied then and
 * do not track later changes to the list.
 */
package com.calnodor.speech.translator.LitePal;

import com.calnodor.speech.translator.manager.LanguageManager;

import org.litepal.crud.DataSupport;

public class History extends DataSupport {
    /**
     * StarActivity finds starred rows by querying this column equal to "1" and clears it through
     * setToDefault("isStarred").
     */
    private boolean isStarred;
    private int sourceLang, targetLang;
    /**
     * StarActivity passes this value to update(id) to write a row back.
     */
    private int id;
    private String fromText, toText;
    private String sourceLangCode, targetLangCode;
    private String sourceLangName, targetLangName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSourceLang() {
        return sourceLang;
    }

    public String getSourceLangCode() {
        return sourceLangCode;
    }

    public String getSourceLangName() {
        return sourceLangName;
    }

    public int getTargetLang() {
        return targetLang;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }

    public String getTargetLangName() {
        return targetLangName;
    }

    /**
     * The index must be valid for LanguageManager's current list, or get throws. The code and
     * English name are copied from that entry now.
     */
    public void setSourceLang(int sourceLang) {
        this.sourceLang = sourceLang;
        this.sourceLangCode = LanguageManager.getInstance().getLanguages().get(sourceLang).getCode();
        this.sourceLangName = LanguageManager.getInstance().getLanguages().get(sourceLang).getEnglishName();
    }

    /**
     * The same rules as setSourceLang apply: the index must be in range, and the code and name are
     * copied at call time.
     */
    public void setTargetLang(int targetLang) {
        this.targetLang = targetLang;
        this.targetLangCode = LanguageManager.getInstance().getLanguages().get(targetLang).getCode();
        this.targetLangName = LanguageManager.getInstance().getLanguages().get(targetLang).getEnglishName();
    }

    public String getFromText() {
        return fromText;
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public String getToText() {
        return toText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean starred) {
        this.isStarred = starred;
    }
}
