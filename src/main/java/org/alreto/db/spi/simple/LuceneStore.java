/*
 * Keeps a track library in a Lucene index on disk and answers reads, sorted searches and batch
 * updates for tracks known by external track numbers. Every stored document carries its external
 * number in an "index" field; load() rebuilds an IndexConverter that maps Lucene doc ids to those
 * numbers and back. merge() applies a pending Store by deleting replaced or removed documents,
 * writing fresh documents for each pending track, then calling load() again, which bumps the
 * revision. Reads take the read lock of dblock, while load() takes the write lock so readers never
 * see the reader, searcher and mapping half replaced.
 */
package org.alreto.db.spi.simple;

import java.io.File;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseTokenizer;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.alreto.db.AbstractField;

@SuppressWarnings("deprecation")
class LuceneStore implements Store
{
    /**
     * Lucene compatibility version shared by the tokenizer, the index writer config and the query
     * parser, so indexing and query parsing analyze text the same way.
     */
    private static final Version VERSION=Version.LUCENE_32;
    private Directory directory;
    private final Analyzer analyzer;
    /**
     * Incremented at the end of every load(), so it changes after setFile() and after each
     * merge().
     */
    private int revision;
    private IndexReader index;
    private IndexSearcher searcher;
    /**
     * Built by load() from the "index" field of each document; delete() clears entries in it
     * without touching the index on disk.
     */
    private IndexConverter indexconverter;
    /**
     * The write lock is held only inside load(); other methods hold the read lock.
     */
    private ReentrantReadWriteLock dblock=new ReentrantReadWriteLock();

    public LuceneStore()
    {
        // LowerCaseTokenizer splits text at every non-letter and lowercases it, and
        // ASCIIFoldingFilter folds accented letters to ASCII, so a filter of "beyonce" matches a
        // stored "Beyoncé"; digits act as separators and are not kept as tokens.
        analyzer= new ReusableAnalyzerBase()
        {
            @Override protected TokenStreamComponents createComponents(String fieldname,Reader reader)
            {
                Tokenizer src= new LowerCaseTokenizer(VERSION,reader);
                TokenStream sink= new ASCIIFoldingFilter(src);
                return new TokenStreamComponents(src,sink);
            }
        };
    }

    /**
     * Builds the key stored in the "-Sort" fields: lowercase, trim, NFD decomposition, drop a
     * leading "the ", then keep only characters whose general category is in NORMALIZATIONMASK.
     * NFD splits accents into separate combining marks, which the mask drops, and punctuation is
     * dropped too: "The Beatles" gives "beatles", "Édith" gives "edith", "AC/DC" gives "acdc".
     */
    private static String createSortString(String text)
    {
        text=Normalizer.normalize(text.toLowerCase().trim(),Normalizer.Form.NFD);
        if (text.startsWith("the ")) text=text.substring(4);
        StringBuffer sb=new StringBuffer(text.length());
        for(int i=0;i<text.length();i++)
        {
            char c=text.charAt(i);
            int type=Character.getType(c);
            // Each general category is a small int below 32, so shifting 1 by it gives one bit
            // that is tested against the mask.
            if (((1<<type) & NORMALIZATIONMASK)!=0)
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public synchronized void setFile(String file)
    {
        dblock.readLock().lock();
        try
        {
            directory=FSDirectory.open(new File(file));
            // A new directory gets an empty index by opening and closing a writer, so the
            // IndexReader.open call in load() finds an index to open.
            if (!IndexReader.indexExists(directory))

            {
                IndexWriter writer=getIndexWriter();
                writer.close();
            }

        }
        catch(Exception e)
        {
            // Checked Lucene and IO exceptions are wrapped so that callers only see unchecked
            // exceptions; the same pattern recurs in the other methods.
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);
        }
        finally
        {
            dblock.readLock().unlock();
        }
        // load() runs after the read lock is released, because it takes the write lock and a
        // ReentrantReadWriteLock cannot upgrade a held read lock.
        load();
    }

    public boolean isValid()
    {
        return directory!=null;
    }

    private synchronized void load()
    {
        dblock.writeLock().lock();
        try
        {
            // The previous reader and searcher are closed before they are replaced.
            if (index!=null) index.close();
            if (searcher!=null) searcher.close();
            // The reader serves document lookups by doc id, and the searcher is opened on the same
            // directory for sorted queries.
            index=IndexReader.open(directory);
            searcher=new IndexSearcher(directory);
            int max=index.maxDoc();
            indexconverter=new IndexConverter(max);
            // Every doc id from 0 to maxDoc-1 is read; a document whose "index" field holds "42"
            // at doc id 0 gives i2e[0]=42 and e2i[42]=0.
            for(int i=0;i<max;i++)
            {
                Document doc=index.document(i);
                int ext=Integer.valueOf(((Field)doc.getFieldable("index")).stringValue());
                indexconverter.setMapping(i,ext);
            }
        }
        catch(Exception e)
        {
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);

        }
        finally
        {
            dblock.writeLock().unlock();
        }
        revision++;
    }

    public BitSet getTracks()
    {
        dblock.readLock().lock();
        try
        {
            BitSet bs=new BitSet();
            // Bits set in the result are external track numbers, not Lucene doc ids.
            for(int i=0;i<indexconverter.getMaxInternalIndex();i++)
            {
                int extix=indexconverter.getExternalIndex(i);
                // A track cleared by delete() keeps its doc id but loses its reverse mapping.
                if (extix>=0 && indexconverter.getInternalIndex(extix)>=0) bs.set(extix);
            }
            return bs;
        }
        catch(Exception e)
        {
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    public void delete(int track)
    {
        dblock.readLock().lock();
        try
        {
            // Only the external-to-internal entry is cleared, so the track stops being readable at
            // once; the document itself is deleted at the next merge().
            indexconverter.removeExternalIndex(track);
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    public boolean isDeleted(int track)
    {
        dblock.readLock().lock();
        try
        {
            // Also true for any number that was never mapped, since unmapped entries hold -1 and
            // numbers beyond the array give -1.
            return indexconverter.getInternalIndex(track)<0;
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    /**
     * One bit per Character general category kept by createSortString(); combining marks,
     * punctuation, connector and control characters are left out and so are stripped from sort
     * keys.
     */
    static final int NORMALIZATIONMASK=
    (1<<Character.UPPERCASE_LETTER) |
    (1<<Character.LOWERCASE_LETTER) |
    (1<<Character.TITLECASE_LETTER) |
    (1<<Character.LETTER_NUMBER) |
    (1<<Character.OTHER_LETTER) |
    (1<<Character.OTHER_NUMBER) |
    (1<<Character.DECIMAL_DIGIT_NUMBER) |
    (1<<Character.SPACE_SEPARATOR) |
    (1<<Character.MATH_SYMBOL) |
    (1<<Character.OTHER_SYMBOL);

    public Object get(int track,org.alreto.db.Field field)
    {
        dblock.readLock().lock();
        try
        {
            int ix=indexconverter.getInternalIndex(track);
            if (ix<0) return null;
            Document doc=index.document(ix);
            Fieldable f=doc.getFieldable(field.getName());
            if (f==null)
            {
                // Title and File are treated as mandatory fields, so their absence from a stored
                // document raises an Error instead of returning null.
                if (field==org.alreto.db.Field.Title || field==org.alreto.db.Field.File) {throw new Error("track="+track+" ix="+ix);}
                return null;
            }
            if (field.getType()==String.class)
            {
                return ((Field)f).stringValue();
            }
            if (field.getType()==Integer.class)
            {
                // merge() writes non-String values as NumericField, so this branch is the usual
                // one; the stringValue() parse covers fields stored as plain text.
                if (f instanceof NumericField) return (Integer)((NumericField)f).getNumericValue();
                return Integer.valueOf(((Field)f).stringValue());
            }
            if (field.getType()==Long.class)
            {
                if (f instanceof NumericField) return (Long)((NumericField)f).getNumericValue();
                return Long.valueOf(((Field)f).stringValue());
            }
            if (field.getType()==Float.class)
            {
                if (f instanceof NumericField) return (Float)((NumericField)f).getNumericValue();
                return Float.valueOf(((Field)f).stringValue());
            }
            if (field.getType()==Boolean.class)
            {
                // merge() stores only true booleans (as 1) and skips false ones, so a present
                // field always means TRUE and an absent one gives null.
                return Boolean.TRUE;
            }
            throw new ClassCastException(field.getType().getName());
        }
        catch(Exception e)
        {
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    public BitSet getFields(int track)
    {
        dblock.readLock().lock();
        try
        {
            int ix=indexconverter.getInternalIndex(track);
            BitSet set=new BitSet();
            if (ix<0) return set;
            Document doc=index.document(ix);
            List<Fieldable> l=doc.getFields();
            for(int i=0;i<l.size();i++)
            {
                // Maps each stored field name back to its Field index; names that do not resolve
                // to a Field are skipped. The "-Sort" fields are written with Field.Store.NO and
                // so never appear here.
                AbstractField f=org.alreto.db.Field.getByName(l.get(i).name());
                if (f instanceof org.alreto.db.Field)
                {
                    set.set(((org.alreto.db.Field)f).getIndex());
                }
            }
            return set;
        }
        catch(Exception e)
        {
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    public int getRevision()
    {
        return revision;
    }

    public void merge(Store store) throws Exception
    {
        dblock.readLock().lock();
        try
        {
            // Opened writable (readOnly false) because deletions are made through this reader
            // before any writer is opened.
            IndexReader newindex=IndexReader.open(directory,false);
            for(int i=0;i<indexconverter.getMaxInternalIndex();i++)
            {
                int ex=indexconverter.getExternalIndex(i);
                // An external number with no reverse mapping marks a track cleared by delete(), and
                // the pending store marks the tracks deleted since the last commit.
                if (ex>=0 && (indexconverter.getInternalIndex(ex)<0 || store.isDeleted(ex)))
                {
                    newindex.deleteDocument(i);
                }
            }
            // Every pending track is written as a complete new document, so an existing document
            // for the same number is deleted first; a changed track is thus replaced as a whole,
            // not patched.
            BitSet bs=store.getTracks();
            for(int i=bs.nextSetBit(0);i>=0;i=bs.nextSetBit(i+1))
            {
                int ix=indexconverter.getInternalIndex(i);
                if (ix>=0)
                {
                    newindex.deleteDocument(ix);
                }
            }
            // Optimizing only when something was deleted compacts doc ids; load() relies on doc
            // ids 0..maxDoc-1 after the rewrite.
            boolean optimize=newindex.hasDeletions();
            newindex.close();

            IndexWriter writer=getIndexWriter();
            for(int i=bs.nextSetBit(0);i>=0;i=bs.nextSetBit(i+1))
            {
                Document doc=new Document();
                // The external track number is stored untokenized so load() can read it back to
                // rebuild the mapping.
                doc.add(new Field("index",Integer.toString(i),Field.Store.YES,Field.Index.NOT_ANALYZED));
                BitSet fields=store.getFields(i);
                for(int j=fields.nextSetBit(0);j>=0;j=fields.nextSetBit(j+1))
                {
                    org.alreto.db.Field qtfield=org.alreto.db.Field.ALLFIELDS[j];
                    Object value=store.get(i,qtfield);
                    // Boolean true is stored as the number 1 and false is not stored at all, which
                    // is why get() returns TRUE for any present Boolean field.
                    if (value==Boolean.TRUE) value=1;
                    else
                    if (value==Boolean.FALSE) value=null;

                    if (value!=null)
                    {
                        // NONE gives a stored but unindexed field, INDEX an exact-match term, and
                        // any other search mode is analyzed for full-text filtering.
                        Field.Index fieldindex=
                            qtfield.getSearch()==org.alreto.db.Field.Search.NONE    ? Field.Index.NO :
                            qtfield.getSearch()==org.alreto.db.Field.Search.INDEX   ? Field.Index.NOT_ANALYZED :
                            Field.Index.ANALYZED;
                        Field.Store fieldstore=Field.Store.YES;
                        Fieldable fieldobj;
                        if (value instanceof String)
                        {
                            fieldobj=new Field(qtfield.getName(),(String)value,fieldstore,fieldindex);
                        }
                        else
                        {
                            // A NumericField is indexed only when the field's search mode allows
                            // indexing; Integer and Long keep their type and any other Number is
                            // stored as a float.
                            NumericField numfield=new NumericField(qtfield.getName(),fieldstore,fieldindex!=Field.Index.NO);
                            if (value instanceof Integer) numfield.setIntValue(((Number)value).intValue());
                            else
                            if (value instanceof Long) numfield.setLongValue(((Number)value).longValue());
                            else
                            numfield.setFloatValue(((Number)value).floatValue());
                            fieldobj=numfield;
                        }
                        doc.add(fieldobj);
                        // Only analyzed String fields get a "-Sort" companion; it holds the
                        // normalized key from createSortString() untokenized and unstored, which
                        // is what the SortField entries in getTracks(String,String) sort on.
                        if (fieldobj.isTokenized() && value instanceof String)
                        {
                            String sortvalue=createSortString((String)value);
                            doc.add(new Field(qtfield.getName()+"-Sort",sortvalue,Field.Store.NO,Field.Index.NOT_ANALYZED));
                        }
                    }
                }
                writer.addDocument(doc);
            }
            if (optimize) writer.optimize();
            writer.close();
        }
        finally
        {
            dblock.readLock().unlock();
        }
        // Reloading rebuilds the reader, searcher and mapping from the rewritten index and
        // increments the revision.
        load();
    }

    public int[] getTracks(String sort,String filter)
    {
        dblock.readLock().lock();
        try
        {
            // An empty index returns an empty array before any sort or query is built.
            if (index.maxDoc()==0) return new int[0];
            Sort sorter=null;
            if (sort==null || sort.length()==0) sort="+album";
            // The first character is the direction and is always removed, so the key must start
            // with a sign: "-title" sorts titles descending, "+title" ascending, and a bare
            // "title" becomes "itle" and is rejected.
            boolean reverse=sort.charAt(0)=='-';
            sort=sort.substring(1);
            if (sort.equals("album"))
            {
                // The reverse flag applies only to the leading key (and to the album key for the
                // artist and albumartist orders); the tie-breaking keys stay ascending.
                sorter=new Sort(new SortField[]{
                    new SortField("Album-Sort",SortField.STRING,reverse),
                    new SortField("Disc",SortField.INT),
                    new SortField("Track",SortField.INT),
                    new SortField("Artist-Sort",SortField.STRING),
                    new SortField("Title-Sort",SortField.STRING)});
            }
            else
            if (sort.equals("title"))
            {
                sorter=new Sort(new SortField[]{
                    new SortField("Title-Sort",SortField.STRING,reverse),
                    new SortField("Artist-Sort",SortField.STRING),
                    new SortField("Album-Sort",SortField.STRING),
                    new SortField("Disc",SortField.INT),
                    new SortField("Track",SortField.INT)});
            }
            else
            if (sort.equals("artist"))
            {
                sorter=new Sort(new SortField[]{
                    new SortField("Artist-Sort",SortField.STRING,reverse),
                    new SortField("Album-Sort",SortField.STRING,reverse),
                    new SortField("Disc",SortField.INT),
                    new SortField("Track",SortField.INT),
                    new SortField("Title-Sort",SortField.STRING)});
            }
            else
            if (sort.equals("albumartist"))
            {
                sorter=new Sort(new SortField[]{
                    new SortField("AlbumArtist-Sort",SortField.STRING,reverse),
                    new SortField("Album-Sort",SortField.STRING,reverse),
                    new SortField("Disc",SortField.INT),
                    new SortField("Track",SortField.INT),
                    new SortField("Title-Sort",SortField.STRING)});
            }
            else
            if (sort.equals("group"))
            {
                sorter=new Sort(new SortField[]{
                    new SortField("Group-Sort",SortField.STRING,reverse),
                    new SortField("Album-Sort",SortField.STRING),
                    new SortField("Disc",SortField.INT),
                    new SortField("Track",SortField.INT),
                    new SortField("Artist-Sort",SortField.STRING),
                    new SortField("Title-Sort",SortField.STRING)});
            }
            else
            {
                throw new IllegalArgumentException("Unknown sort \""+sort+"\"");
            }

            Query query;
            // The filter is parsed against every field whose search mode is SEARCH, using the same
            // analyzer as indexing.
            if (filter!=null && filter.length()!=0)
            {
                List<String> list=new ArrayList<String>();
                for(int i=0;i<org.alreto.db.Field.ALLFIELDS.length;i++)
                {
                    org.alreto.db.Field qtfield=org.alreto.db.Field.ALLFIELDS[i];
                    if (qtfield.getSearch()==org.alreto.db.Field.Search.SEARCH)
                    {
                        list.add(qtfield.getName());
                    }
                }
                MultiFieldQueryParser mfqp=new MultiFieldQueryParser(VERSION,list.toArray(new String[0]),analyzer);
                // With AND as default operator, "love song" matches only documents containing both
                // words, each in any of the searched fields.
                mfqp.setDefaultOperator(QueryParser.Operator.AND);
                query=mfqp.parse(filter);
            }
            else
            {
                query=new MatchAllDocsQuery();
            }
            // Asking for numDocs() hits returns every live match in one page.
            TopFieldDocs docs=searcher.search(query,searcher.getIndexReader().numDocs(),sorter);
            int[] out=new int[docs.scoreDocs.length];
            // Lucene doc ids are converted back to external track numbers before being returned.
            for(int i=0;i<out.length;i++) out[i]=indexconverter.getExternalIndex(docs.scoreDocs[i].doc);
            return out;
        }
        catch(Exception e)
        {
            if (e instanceof RuntimeException) throw ((RuntimeException)e);
            throw new RuntimeException(e);
        }
        finally
        {
            dblock.readLock().unlock();
        }
    }

    private IndexWriter getIndexWriter()
    throws
        Exception
    {
        IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
        return new IndexWriter(directory,config);
    }

    /**
     * Two-way map between Lucene doc ids (internal) and the stored track numbers (external); -1
     * marks no mapping in either array.
     */
    private class IndexConverter
    {
        /**
         * i2e is sized to maxDoc and indexed by doc id, and e2i is indexed by external number and
         * grows on demand.
         */
        private int[] i2e,e2i;
        /**
         * Largest external number passed to setMapping().
         */
        private int maxext;

        IndexConverter(int max)
        {
            i2e=new int[max];
            e2i=new int[max];
            for(int i=0;i<max;i++) i2e[i]=e2i[i]=-1;
        }

        void setMapping(int internal,int external)
        {
            i2e[internal]=external;

            if (external>=e2i.length)
            {
                // Grows by about a quarter beyond the needed slot: with 10 slots and external 40,
                // the new length is 40+10+1=51, and the new slots are filled with -1.
                int[] t=new int[external+(external>>2)+1];
                System.arraycopy(e2i,0,t,0,e2i.length);
                for(int i=e2i.length;i<t.length;i++) t[i]=-1;
                e2i=t;
            }

            if (external>maxext) maxext=external;

            e2i[external]=internal;
        }

        void close()
        {
            if (e2i.length>maxext)
            {
                int[] t=new int[maxext];
                System.arraycopy(e2i,0,t,0,maxext);
                e2i=t;
            }
        }

        int getExternalIndex(int ix)
        {
            return ix>=i2e.length ? -1 : i2e[ix];
        }

        int getInternalIndex(int ix)
        {
            return ix>=e2i.length ? -1 : e2i[ix];
        }

        int getMaxInternalIndex()
        {
            return i2e.length;
        }

        int getMaxExternalIndex()
        {
            return e2i.length;
        }

        /**
         * Only e2i is cleared, so getExternalIndex() still returns the number for the old doc id;
         * getTracks() and merge() test the reverse entry to spot this.
         */
        void removeExternalIndex(int ix)
        {
            e2i[ix]=-1;
        }
    }
}
