/*
 * Stand-in for the callback interface of the Radaee PDF reader library (com.radaee.reader), which no registry here
 * serves: the view showing a PDF page tells its delegate about taps (in page points), links and page changes.
 */
package com.radaee.reader;

public interface PDFDelegate {

    void onPDFClick(float x, float y, int pageIndex);

    void onURLClicked(String url);

    void onPageChanged(int pageIndex);
}
