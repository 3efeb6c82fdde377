/*
 * Asks an ordered list of header parsers, one at a time, for an image's orientation or type, and
 * stops at the first parser that gives a known answer. The public entry points take a
 * file-descriptor source, an input stream or a byte buffer. Each wraps its source in a small
 * operation object and hands it to one of two shared loops, which keep the order and the stop
 * rule. A stream is marked once and reset after each parser, and a descriptor is rewound and
 * reopened for each parser, so each parser reads from the first byte.
 */
package com.bumptech.glide.load;

import descriptor.FileDescriptorSource;

import pool.Background;

import stream.Element2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {

    /**
     * Each parser gets a new stream over the descriptor, opened after a rewind so reading starts
     * at offset zero. The stream is closed in finally even when the parser throws, and errors from
     * close are ignored so they cannot replace the parser's result or exception.
     */
    public static int getOrientationFromFd(List<ImageHeaderParser> list, final FileDescriptorSource fileDescriptorSource, final Background arrayPool) throws IOException {
        return runOrientationParsers(list, new ParserOperation() {
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.ParserOperation
            public int apply(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream element2 = null;
                try {
                    element2 = new Element2(new FileInputStream(fileDescriptorSource.rewindAndGet().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.getOrientation(element2, arrayPool);
                } finally {
                    if (element2 != null) {
                        try {
                            element2.close();
                        } catch (IOException unused) {
                        }
                    }
                    // rewind the descriptor again so the next parser starts at the beginning
                    fileDescriptorSource.rewindAndGet();
                }
            }
        });
    }

    /**
     * A null stream gives -1, the same value the loop returns when no parser knew, so callers
     * cannot tell the two cases apart.
     */
    public static int getOrientationFromStream(List<ImageHeaderParser> list, InputStream inputStream, final Background arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // mark/reset is how the same bytes are replayed to every parser; a stream without mark
        // support is first wrapped in an Element2 built with the pool.
        if (!inputStream.markSupported()) {
            inputStream = new Element2(inputStream, arrayPool);
        }
        // 5242880 is 5 × 1024 × 1024 bytes; under the InputStream contract, reset is only
        // guaranteed if a parser reads no more than this many bytes past the mark.
        inputStream.mark(5242880);
        // Copied into a final local because the anonymous class below can only capture effectively
        // final variables, and inputStream may have been reassigned above.
        final InputStream inputStream2 = inputStream;
        return runOrientationParsers(list, new ParserOperation() {
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.ParserOperation
            public int apply(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(inputStream2, arrayPool);
                } finally {
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * Walks the parsers in list order and returns the first result other than -1. An empty list,
     * or every parser answering -1, gives -1, and an IOException from any parser ends the loop and
     * propagates. Example: with results -1, 6, 3 the loop returns 6 and never calls the third
     * parser.
     */
    private static int runOrientationParsers(List<ImageHeaderParser> list, ParserOperation parserOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int iApply = parserOperation.apply(list.get(i));
            if (iApply != -1) {
                return iApply;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getTypeFromFd(List<ImageHeaderParser> list, final FileDescriptorSource fileDescriptorSource, final Background arrayPool) throws IOException {
        return runTypeParsers(list, new ParserTypeOperation() {
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.ParserTypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream element2 = null;
                try {
                    element2 = new Element2(new FileInputStream(fileDescriptorSource.rewindAndGet().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.getType(element2);
                } finally {
                    if (element2 != null) {
                        try {
                            element2.close();
                        } catch (IOException unused) {
                        }
                    }
                    // rewind the descriptor again so the next parser starts at the beginning
                    fileDescriptorSource.rewindAndGet();
                }
            }
        });
    }

    /**
     * Null gives UNKNOWN; otherwise the stream is marked once and reset after each parser, with
     * the same 5 × 1024 × 1024-byte limit as getOrientationFromStream.
     */
    public static ImageHeaderParser.ImageType getTypeFromStream(List<ImageHeaderParser> list, InputStream inputStream, Background arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new Element2(inputStream, arrayPool);
        }
        inputStream.mark(5242880);
        final InputStream inputStream2 = inputStream;
        return runTypeParsers(list, new ParserTypeOperation() {
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.ParserTypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(inputStream2);
                } finally {
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * The same ByteBuffer object goes to each parser in turn, with no position reset between the
     * calls.
     */
    public static ImageHeaderParser.ImageType getTypeFromBuffer(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return runTypeParsers(list, new ParserTypeOperation() {
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.ParserTypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Counterpart of runOrientationParsers for types: UNKNOWN plays the role of -1, so the first
     * type that is not UNKNOWN wins and an empty list gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType runTypeParsers(List<ImageHeaderParser> list, ParserTypeOperation parserTypeOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType imageTypeApply = parserTypeOperation.apply(list.get(i));
            if (imageTypeApply != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageTypeApply;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    private interface ParserOperation {
        int apply(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface ParserTypeOperation {
        ImageHeaderParser.ImageType apply(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
