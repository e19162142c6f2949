/*
 * Builds a Lucene codec named "parquet" that passes every format it does not override to a
 * Lucene100Codec and supplies Parquet-backed formats for doc values, stored fields, compound
 * files, field infos, segment info and postings. All public constructors funnel into the private
 * one, which picks the Parquet file path (index settings first, then an explicit path, else none)
 * and hands that same path to each Parquet format it creates. The codec also claims any setting
 * whose key starts with "index.codec." or "index.parquet.".
 */
package io.obronor.codecs.parquet;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.codec.CodecAliases;
import io.pelralix.core.index.codec.CodecSettings;
import io.pelralix.core.mapper.MapperService;
import io.pelralix.core.settings.Setting;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.backward_codecs.lucene100.Lucene100Codec;
import org.apache.lucene.codecs.CompoundFormat;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.SegmentInfoFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;

public class ParquetCodec extends FilterCodec implements CodecSettings, CodecAliases {

    private final SegmentInfoFormat segmentInfoFormat;
    private final ParquetPostingsFormat postingsFormat;
    /**
     * Stays null when the codec is built with neither index settings nor an explicit path, and
     * that null is what the doc values, field infos and postings formats receive.
     */
    private String parquetPath = null;
    private final ParquetStoredFields storedFieldsFormat;
    private final ParquetDocValuesFormat docValuesFormat;
    /**
     * Plain instance that getDocValuesFormatForField returns for every field; docValuesFormat
     * below is a separate instance built with the same path.
     */
    private final ParquetDocValuesFormat defaultDVFormat;
    private final ParquetFieldInfos fieldInfosFormat;
    private final ParquetCompoundFormat compoundFormat;
    /**
     * Used as both the codec name handed to FilterCodec and the only alias of Mode.PARQUET.
     */
    private static final String PARQUET_IDENT = "parquet";

    @Override
    public boolean supports(Setting<?> setting) {
        // Prefix match on the raw key: "index.parquet.path" and "index.codec.x" pass, but
        // "index.codec" on its own fails because the trailing dot is part of the prefix.
        String key = setting.getKey();

        // Accept codec settings and Parquet-specific index settings
        return key.startsWith("index.codec.") || key.startsWith("index.parquet.");
    }

    /**
     * The operational modes for the {@link ParquetCodec}.
     * Defines the corresponding codec and its aliases.
     */
    public enum Mode {
        PARQUET(PARQUET_IDENT, Set.of(PARQUET_IDENT));

        private final String codec;
        private final Set<String> aliases;

        Mode(String codec, Set<String> aliases) {
            this.codec = codec;
            this.aliases = aliases;
        }

        public String getCodec() {
            return codec;
        }

        public Set<String> getAliases() {
            return aliases;
        }
    }

    /**
     * With no settings and no path, the stored fields and segment info formats are built through
     * their no-argument constructors.
     */
    public ParquetCodec() {
        this(Mode.PARQUET, null, null, null);
    }

    public ParquetCodec(String parquetPath) {
        this(Mode.PARQUET, null, null, null, parquetPath);
    }

    public ParquetCodec(Mode mode, IndexSettings indexSettings, MapperService mapperService, Logger logger) {
        this(mode, indexSettings, mapperService, logger, null);
    }

    /**
     * Index settings take precedence: when indexSettings is non-null, explicitPath is ignored even
     * if it is set.
     */
    private ParquetCodec(Mode mode, IndexSettings indexSettings, MapperService mapperService, Logger logger, String explicitPath) {
        // Formats not overridden in this class (for example norms and term vectors) are served by
        // the wrapped Lucene100Codec.
        super(mode.getCodec(), new Lucene100Codec());

        if (indexSettings != null) {
            parquetPath = indexSettings.getValue(ParquetCodecPlugin.PARQUET_PATH_SETTING);
            // An empty value is turned into null, so ParquetSegmentInfoFormat receives null as its
            // id column.
            String idColumn = ParquetCodecPlugin.PARQUET_ID_COLUMN_SETTING.get(indexSettings.getSettings());
            // The setting defaults to "", which means no id column: _id is then the row number.
            if (idColumn.isEmpty()) {
                idColumn = null;
            }
            storedFieldsFormat = new ParquetStoredFields(parquetPath);
            segmentInfoFormat = new ParquetSegmentInfoFormat(parquetPath, idColumn);
        } else if (explicitPath != null) {
            parquetPath = explicitPath;
            storedFieldsFormat = new ParquetStoredFields(parquetPath);
            // This branch has no id column, so the one-argument segment info constructor is used.
            segmentInfoFormat = new ParquetSegmentInfoFormat(parquetPath);
        } else {
            storedFieldsFormat = new ParquetStoredFields();
            segmentInfoFormat = new ParquetSegmentInfoFormat();
        }
        defaultDVFormat = new ParquetDocValuesFormat(parquetPath);
        // Anonymous subclass whose getDocValuesFormatForField forwards to the codec, which always
        // returns defaultDVFormat.
        docValuesFormat = new ParquetDocValuesFormat(parquetPath) {
            public DocValuesFormat getDocValuesFormatForField(String field) {
                return ParquetCodec.this.getDocValuesFormatForField(field);
            }
        };

        compoundFormat = new ParquetCompoundFormat();
        fieldInfosFormat = new ParquetFieldInfos(parquetPath);
        postingsFormat = new ParquetPostingsFormat(parquetPath);
    }

    private DocValuesFormat getDocValuesFormatForField(String field) {
        // Use ParquetDocValuesFormat for all fields
        return defaultDVFormat;
    }

    @Override
    public DocValuesFormat docValuesFormat() {
        return docValuesFormat;
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        return storedFieldsFormat;
    }

    @Override
    public CompoundFormat compoundFormat() {
        return compoundFormat;
    }

    @Override
    public FieldInfosFormat fieldInfosFormat() {
        return fieldInfosFormat;
    }

    @Override
    public SegmentInfoFormat segmentInfoFormat() {
        return segmentInfoFormat;
    }

    /**
     * Covariant return type, so callers get ParquetPostingsFormat without casting.
     */
    @Override
    public ParquetPostingsFormat postingsFormat() {
        return postingsFormat;
    }
}
