/*
 * Breaks text into tokens at whitespace only, lowercases them, then reduces each to its Porter
 * stem, so "Running Shoes" becomes "run" and "shoe". Punctuation stays attached to its token.
 */
package com.calmebex.wootsup;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

class StemmingAnalyzer extends Analyzer {

    @Override
    public final TokenStream tokenStream(String fieldname, Reader reader) {
        WhitespaceTokenizer whitespaceTokenizer = new WhitespaceTokenizer(Version.LUCENE_36, reader);
        // Lowercasing comes before stemming because the Porter stemmer works on lowercase input.
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_36, whitespaceTokenizer);
        return new PorterStemFilter(lowerCaseFilter);
    }

}
