package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.Media;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.mibeno.theweeklyapp.android.model.Page;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

/**
 * The Issue job, corresponding to an issue parsed by the Issue model object.
 * 
 */
public class IssueJob extends JobBase {

    public static final long INDICATIVE_SIZE_PRELOAD = 850000L;
    private IndexEntry entry;
    private PageWorkingQueue thumbPageProvider;
    private PageWorkingQueue pdfPageProvider;
    private Article articleRequest;

    /**
     * The job dealing with ONE weekly magazine
     * @param requestContext
     * @param entry
     * @param delegate
     */
    public IssueJob(RequestContext requestContext, IndexEntry entry, JobListener delegate) {
        super(requestContext, delegate);
        this.entry = entry;
        this.pdfPageProvider = new PageWorkingQueue();
        this.thumbPageProvider = new PageWorkingQueue();
    }

    /*
     * (non-Javadoc)
     * @see com.mibeno.theweeklyapp.android.data.job.JobBase#run()
     */
    @Override
    public JobResult run() {
        int maxPages = Integer.MAX_VALUE;
        resetProgress();
        notifyWillDownload(entry.getFileSize());
        if (this.entry.getIssue() == null || this.entry.isUpdateAvailable()) {
            try {
                fetchIssueJsonAndSaveToEntry();
                notifyChange();
            } catch (Exception e) {
                notifyError(e);
            }
        }
        Issue issue = this.entry.getIssue();
        if (issue != null) {
            downloadResources(issue);
            downloadThumbs(issue, maxPages);
            downloadPages(issue, maxPages);
            if (articleRequest != null) {
                downloadArticle(issue, articleRequest);
                articleRequest = null;
            }
            downloadArticles(issue);
            downloadThumbs(issue, maxPages);
            downloadPages(issue, maxPages);
        }
        return JobResult.SUCCESS;
    }

    /**
     * This is the method dealing with the download of the article's media
     * files
     * 
     * @param issue
     * @param article
     */
    private void downloadArticle(Issue issue, Article article) {
        try {
            fetchArticleMedia(article);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * This method iterates over all the article in the issue to download the
     * corresponding files
     * 
     * @param issue
     */
    private void downloadArticles(Issue issue) {
        for (Article a : issue.getArticles()) {
            downloadArticle(issue, a);
        }
        notifyChange();
        articleRequest = null;
    }

    /**
     * Dealing with the downloading of an issue resource (e.g. CSS, header, page
     * turn animation assets and issue preview animation)
     * 
     * @param issue
     */
    private void downloadResources(Issue issue) {
        for (String r : issue.getResources()) {
            if (issue.getFileForResource(r) == null) {
                try {
                    downloadFile(issue.getFilePathForResource(r), entry.getBaseURL() + r, true);
                    notifyChange();
                } catch (Exception e) {
                    notifyError(e);
                }
            }
        }
    }

    /**
     * Handles the downloading of the pages from the server
     * 
     * @param issue
     * @param maxPages
     */
    private void downloadPages(Issue issue, int maxPages) {
        this.pdfPageProvider.setIssue(issue);
        PageElementDownloader downloader = new PageElementDownloader() {

            @Override
            public void downloadPage(Page page) throws ClientProtocolException, IOException, JobCanceledException {
                page.checkDownloadStateIfNecessary(false);
                if (!page.isPdfDownloaded()) {
                    fetchPagePdf(page);
                } else {
                    notifyDownloaded(page.getFileSize());
                }

            }
        };
        downloadElements(pdfPageProvider, downloader, issue, maxPages);
    }

    /**
     * Handles the downloading of the page thumbnails of the issue. Updates the
     * view accordingly.
     * 
     * @param issue
     * @param maxPages
     */
    private void downloadThumbs(Issue issue, int maxPages) {
        this.thumbPageProvider.setIssue(issue);
        PageElementDownloader downloader = new PageElementDownloader() {

            @Override
            public void downloadPage(Page page) throws ClientProtocolException, IOException, JobCanceledException {
                page.checkDownloadStateIfNecessary(false);
                if (!page.isThumbDownloaded()) {
                    fetchPageThumb(page);
                } else {
                    notifyDownloaded(INDICATIVE_SIZE_THUMB);
                }
            }
        };
        downloadElements(this.thumbPageProvider, downloader, issue, maxPages);
    }

    /**
     * Iterates over the pages using a downloader defined among the subclass
     * pages defined previously (respectively subclasses downloadPages,
     * downloadThumbs). Updates the appropriate view each time at the end of an
     * iteration.
     * 
     * @param provider
     *            the PageWorkingQueue created a the beginning
     * @param downloader
     *            the previous defined subclasses of PageElementDownloader
     * @param issue
     * @param maxPages
     */
    private void downloadElements(PageWorkingQueue provider, PageElementDownloader downloader, Issue issue, int maxPages) {
        Page nextPage;
        int pageCount = 0;
        while (!isCancelled()) {
            nextPage = provider.getNextPage();
            if (nextPage == null) {
                // nothing left
                break;
            }
            try {
                downloader.downloadPage(nextPage);
            } catch (Exception e) {
                notifyError(e);
            }
            if (++pageCount >= maxPages) {
                // done
                break;
            }
            issue.invalidatePartialContentProgress();
            notifyChange();
        }

    }

    /**
     * Gets the Issue model object using JSON to create the appropriate Java object
     * 
     * @return the parsed issue
     * @throws ClientProtocolException
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    private Issue fetchIssueJsonAndSaveToEntry() throws ClientProtocolException, IOException,
            UnsupportedEncodingException {
        byte[] bytes;
        String url = this.entry.getBaseURL() + this.entry.getIssueFile();
        Request request = createRequest(url);
        bytes = request.downloadBytes();
        String resultString = new String(bytes, "UTF-8");
        Type issueType = new TypeToken<Issue>() {
        }.getType();
        Issue issue;
        try {
            issue = new Gson().fromJson(resultString, issueType);
        } catch (JsonParseException e1) {
            debugPrintBytesOnParseException(bytes, e1);
            throw e1;
        }
        this.entry.setIssue(issue);
        return issue;
    }

    /**
     * Method to retrieve a PDF for the specified Page.
     * 
     * @param page
     *            The page which retrieves the PDF
     * @throws ClientProtocolException
     * @throws IOException
     */
    private void fetchPagePdf(Page page) throws ClientProtocolException, IOException, JobCanceledException {
        downloadFile(page.getPdfFilePath(), this.entry.getBaseURL() + page.getUrlPath(), true);
        page.setPdfDownloaded();
        notifyChange(page);
        notifyDownloaded(page.getFileSize());
    }

    /**
     * Gets the Media objects of the article and downloads the ad hoc files
     * 
     * @param article
     * @throws ClientProtocolException
     * @throws IOException
     */
    private void fetchArticleMedia(Article article) throws ClientProtocolException, IOException, JobCanceledException {
        for (Media m : article.getMedias()) {
            m.checkDownloadStateIfNecessary(true);
            if (!m.isDownloaded()) {
                downloadFile(m.getFilePath(), this.entry.getBaseURL() + m.getPath(), true);
                m.setDownloaded();
                notifyDownloaded(m.getFileSize());
            }
        }
        notifyChange(article);
    }

    /**
     * Gets the thumbnail for the page
     * 
     * @param page
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JobCanceledException
     */
    private void fetchPageThumb(Page page) throws ClientProtocolException, IOException, JobCanceledException {
        downloadFile(page.getThumbFilePath(), this.entry.getBaseURL() + page.getThumbUrlPath(), true);
        page.setThumbDownloaded();
        notifyChange(page);
        notifyDownloaded(INDICATIVE_SIZE_THUMB);
    }

    /**
     * Downloads one element (PDF or thumbnail) of a page.
     */
    interface PageElementDownloader {
        void downloadPage(Page page) throws ClientProtocolException, IOException, JobCanceledException;
    }

    /**
     * Hands out the pages of the issue, each only once, ordered by their
     * distance to the base page.
     * 
     */
    class PageWorkingQueue {
        ArrayList<Integer> requestedPages = new ArrayList<Integer>();
        int basePage;
        Issue issue;

        public Page getNextPage() {
            Page result = null;
            if (articleRequest != null) {
                return null;
            }
            // without a base page, start with the first page
            if (basePage == 0 && markRequested(1)) {
                result = issue.getPage(1);
                if (result != null) {
                    return result;
                }
            }
            // spiral outwards
            for (int distance = 0; distance <= issue.getLastPageNumber(); distance++) {
                for (int direction = -1; direction <= 1; direction += 2) {
                    int nr = basePage - direction * distance;
                    if (markRequested(nr)) {
                        result = issue.getPage(nr);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
            return null;
        }

        public boolean markRequested(int nr) {
            boolean wasNotYet = !requestedPages.contains(nr);
            if (wasNotYet) {
                requestedPages.add(nr);
            }
            return wasNotYet;
        }

        public void setIssue(Issue issue) {
            this.issue = issue;
        }

        public void setBasePage(int userRequestedPage) {
            this.basePage = userRequestedPage;
        }
    }

    /**
     * Returns the model object associated with this content.
     */
    @Override
    protected ModelObject getTargetObject() {
        return this.entry;
    }

    /**
     * Returns the current IndexEntry element for this issue.
     * 
     * @return the {@link IndexEntry} for this issue
     */
    public IndexEntry getEntry() {
        return this.entry;
    }

    /**
     * Sets the page whose PDF should be loaded first.
     * 
     * @param userRequestedPage
     *            the page whose PDF should be loaded first /
     *            prioritized
     */
    public void setUserRequestedPage(int userRequestedPage) {
        this.pdfPageProvider.setBasePage(userRequestedPage);
    }

    /**
     * Sets the page thumbnail that should be loaded.
     * 
     * @param userRequestedThumb
     *            the page whose thumbnail should be loaded first /
     *            prioritized
     */
    public void setUserRequestedThumb(int userRequestedThumb) {
        this.thumbPageProvider.setBasePage(userRequestedThumb);
    }

    /**
     * Sets the article the job has to download
     * @param article the article
     */
    public void setUserRequestedArticle(Article article) {
        this.articleRequest = article;
    }
}
