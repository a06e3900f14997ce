package com.syrevan.epub;

/** The highlights on a page (PageInformation.highlightsInPage). */
public class Highlights {
}
