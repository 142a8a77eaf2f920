/*
 * Lists the file kinds the app recognises, plus UNSUPPORTED_DOCUMENT and UNKNOWN fallbacks; each
 * kind has a label string that getTypeStr returns.
 */
package com.zalrebex.project.core.enums;

public enum FileExtensionType {
    PDF("PDF"), PPT("PPT"), PPTX("PPTX"), ZIP("ZIP"), RAR("RAR"), DOC("DOC"), DOCX("DOCX"), RTF("RTF"), TXT("txt"), CSV(
            "CSV"), XLS("XLS"), XLSX("XLSX"), AUDIO("AUDIO"), APK("APK"), DMG("DMG"), EXE("EXE"), UNSUPPORTED_DOCUMENT(
                    "UNSUPPORTED_DOCUMENT"), UNKNOWN("UNKNOWN");
    /**
     * Each label equals its constant name except TXT, whose label is lower case "txt", so
     * case-sensitive comparisons must allow for it.
     */
    String typeStr;

    private FileExtensionType(String type) {
        this.typeStr = type;
    }

    public String getTypeStr() {
        return typeStr;
    }

}
