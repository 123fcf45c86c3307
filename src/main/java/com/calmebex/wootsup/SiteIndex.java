/*
 * Keeps an on-disk Lucene 3.6 index of product titles in a "lucene" folder under the app's
 * external files directory. Each document stores a site name, indexed whole, an id that is stored
 * but not searchable, and a title analyzed with StemmingAnalyzer. An Indexer holds one writer for
 * a batch in which indexSite replaces each site's documents, and close commits them. search parses
 * a query over titles with the same analyzer and groups the matching ids by site, and clearAll
 * empties the index. Failures are logged rather than thrown.
 */
package com.calmebex.wootsup;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

import logging.debug.AppLog;

// Lucene index of product titles, grouped by site

class SiteIndex {

    /**
     * Returns null when the folder cannot be opened; clearAll and Indexer.close check for that.
     */
    private static Directory openDirectory(Context context) {
        FSDirectory directory = null;
        try {
            directory = FSDirectory.open(new File(context.getExternalFilesDir(null), "lucene"));
        } catch (IOException|AlreadyClosedException e) {
            AppLog.error("FSDirectory.open " + e.getMessage());
        }
        return directory;
    }

    /**
     * Returns site name mapped to matched ids, in score order within each site. For example, hits
     * on ids a (site s1), b (s2) and c (s1) give {s1=[a, c], s2=[b]}.
     */
    static HashMap<String,ArrayList<String>> search(Context context, String searchString) {
        Directory directory = openDirectory(context);
        HashMap<String,ArrayList<String>> found = new HashMap<>();
        try {
            StemmingAnalyzer analyzer = new StemmingAnalyzer();
            IndexReader indexReader = IndexReader.open(directory);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            QueryParser queryParser = new QueryParser(Version.LUCENE_36, "title", analyzer);

            // With AND, a query like "red shirt" matches only titles containing both stemmed
            // terms.
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            Query query = queryParser.parse(searchString);
            // Keeps at most the 200 best-scoring hits; the second argument says documents reach
            // the collector in docId order.
            TopScoreDocCollector collector = TopScoreDocCollector.create(200, true);
            indexSearcher.search(query, collector);
            ScoreDoc[] hits = collector.topDocs().scoreDocs;

            if (hits.length > 0) {
                for (ScoreDoc hit : hits) {
                    int docId = hit.doc;
                    Document d = indexSearcher.doc(docId);
                    String site = d.get("site");
                    if (!found.containsKey(site)) {
                        found.put(site, new ArrayList<String>());
                    }
                    found.get(site).add(d.get("id"));
                }
            }

            indexReader.close();
            indexSearcher.close();
            directory.close();
        } catch (IOException|AlreadyClosedException e) {
            AppLog.error("searchSites " + e.getMessage());
        } catch (ParseException e) {
            AppLog.error("searchSites parse " + e.getMessage());
        }
        // No hits and a failed search both return null, so callers cannot tell them apart.
        if (found.isEmpty()) {
            return null;
        }
        return found;
    }

    static void clearAll(Context context) {
        try {
            Directory directory = openDirectory(context);
            if (directory != null) {
                IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_36, new StemmingAnalyzer());
                // CREATE mode starts a fresh index over whatever is on disk; closing the writer
                // commits that empty state.
                indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                IndexWriter writer = new IndexWriter(directory, indexWriterConfig);
                writer.deleteAll();
                writer.close();
                directory.close();
            }
        } catch (IOException|AlreadyClosedException e) {
            AppLog.error("clearAll " + e.getMessage());
        }
    }

    /**
     * A writer held across several calls. close must run at the end to commit the adds and deletes
     * and release Lucene's write lock, which blocks any other writer, including clearAll, until
     * then.
     */
    static class Indexer {
        private IndexWriter writer;
        private Directory directory;

        Indexer(Context context) {
            AppLog.debug("Indexer OPEN");
            directory = openDirectory(context);
            StemmingAnalyzer analyzer = new StemmingAnalyzer();
            IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_36, analyzer);
            // CREATE_OR_APPEND keeps other sites' documents and builds a new index on first use.
            indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            writer = null;
            try {
                // If the lock is held or the directory failed to open, writer stays null, and
                // deleteSite and indexSite then do nothing.
                writer = new IndexWriter(directory, indexWriterConfig);
            } catch (LockObtainFailedException e) {
                AppLog.debug("Index Writer " + e.getMessage());
            } catch (Exception e) {
                AppLog.debug("IndexWriter " + e.getMessage());
            }
        }

        void close() {
            AppLog.debug("Indexer CLOSE");
            try {
                if (writer != null) {
                    // Closing the writer is what commits pending changes; fields are nulled so a
                    // second close does nothing.
                    writer.close();
                    writer = null;
                }
                if (directory != null) {
                    directory.close();
                    directory = null;
                }
            } catch (IOException|AlreadyClosedException e) {
                AppLog.error("ERROR indexWriter.close() " + e.getMessage());
            }
        }

        void deleteSite(String site) {
            AppLog.debug("Indexer deleteSite(%s)", site);
            if (writer != null) {
                try {
                    // The term matches the site name exactly because the site field is indexed
                    // without analysis.
                    writer.deleteDocuments(new Term("site", site));
                } catch (IOException|AlreadyClosedException e) {
                    AppLog.debug("ERROR indexWriter.deleteDocuments " + e.getMessage());
                }
            }
        }

        void indexSite(Scene scene) {
            AppLog.debug("Indexer indexSite(%s)", scene.getName());
            if (writer != null) {

                String site = scene.getName();
                if (site != null) {
                    // Deleting runs even when the scene has no events, so an empty scene clears
                    // that site from the index.
                    deleteSite(site);

                    if (scene.getEventsLength() > 0) {
                        ArrayList<Document> docList = new ArrayList<>();
                        for (int i = 0; i < scene.getEventsLength(); i++) {
                            ProductTable productTable = scene.getEvents(i);
                            for (int td = 0; td < productTable.offersLength(); td++) {
                                Monster monster = productTable.offers(td);
                                String id = monster.getId();
                                String title = monster.getTitle();
                                // Offers lacking an id or a title are skipped and never indexed.
                                if (id != null && title != null) {
                                    Document doc = new Document();
                                    // Site is indexed as one untouched token for deleteSite; id is
                                    // stored only so search can read it back; only the title is
                                    // analyzed for searching.
                                    doc.add(new Field("site", site, Field.Store.YES, Field.Index.NOT_ANALYZED));
                                    doc.add(new Field("id", id, Field.Store.YES, Field.Index.NO));
                                    doc.add(new Field("title", title, Field.Store.YES, Field.Index.ANALYZED));
                                    docList.add(doc);
                                }
                            }
                        }

                        try {
                            if (!docList.isEmpty()) {
                                // All of a site's documents go in one call, in the same
                                // uncommitted batch as the delete above.
                                writer.addDocuments(docList);
                            }
                        } catch (IOException|AlreadyClosedException e) {
                            AppLog.error("ERROR indexWriter.indexSite() " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
}
