/*
 * Reads one HTTP/1.x response from a DataInputStream, entirely inside the constructor. It reads
 * the status line, then the header lines into a map keyed by lower-cased name. It then reads the
 * body by Content-Length or, when that header is absent or empty, by chunked transfer encoding.
 * The getters only return what parse stored. An IOException stops parsing and leaves the remaining
 * fields at their defaults: code -1, no headers and an empty body.
 */
package com.ixvano.android.ocsplib;

import com.ixvano.android.library.aplbasepush.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTPレスポンスを解析するクラスです。<br>
 */
/*package*/ class HttpResponseParser {

    /**
     * readHeader lower-cases header names, so these lookup keys are lower case too.
     */
    private static final String H_LOCATION = "location";
    private static final String H_CONTENT_LENGTH = "content-length";
    private static final String H_TRANSFER_ENC = "transfer-encoding";
    private static final int RESPONSE_BUFFER_SIZE = 4096;

    private String mResponseCodeStr = null;
    /**
     * Stays -1 when the status line is missing, is not HTTP/1.x, or was never read because of an
     * IOException.
     */
    private int mResponseCode = -1;

    /**
     * Starts as an empty array, and every later assignment is a toByteArray result, so
     * getContentBytes never returns null.
     */
    private byte[] mContentBytes = new byte[0];

    /**
     * Keeps insertion order. A repeated header name keeps only its last value.
     */
    private final LinkedHashMap<String,String> mHeaderMap = new LinkedHashMap<String, String>();


    /**
     * ヘッダ解析用正規表現
     *
     */
    private static final Pattern HEADER_PARSE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)",
            Pattern.DOTALL);

    /**
     * レスポンス解析用正規表現
     */
    private static final Pattern RESPONSE_PARSE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)",
            Pattern.DOTALL);

    /**
     * チャンク解析用正規表現
     */
    private static final Pattern CHUNK_PARSE_PATTERN = Pattern.compile("^([0-9a-fA-F]*)(.*)",
            Pattern.DOTALL);

    /**
     * 入力ストリームを保持します。
     */
    private final DataInputStream mIs;

    /**
     * 入力ストリームを指定してインスタンスを作成します。
     * @param is 入力ストリーム
     */
    HttpResponseParser(final DataInputStream is) {
        mIs = is;
        // Parsing consumes the stream here, so each instance stands for exactly one response.
        parse();
    }

    byte[] getContentBytes() {
        return mContentBytes;
    }

    String getResponseCodeString() {
        return mResponseCodeStr;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    String getRedirectURL() {
        // Null when no Location header was received.
        return mHeaderMap.get(H_LOCATION);
    }

    private void parse() {
        // Only IOException is caught. A non-numeric Content-Length or chunk size raises
        // NumberFormatException out of the constructor.
        try {
            /*
             * Read a line and extract the response code
             *   HTTP/1.1 200 OK
             */
            mResponseCodeStr = readAsciiUntilCrlf();
            mResponseCode = readStatusCodeLine(mResponseCodeStr);

            mHeaderMap.putAll(readHeader());

            String contentLengthStr = mHeaderMap.get(H_CONTENT_LENGTH);
            // Content-Length takes priority over Transfer-Encoding. Its value is trimmed before
            // parsing, and 0 or less leaves the body empty.
            if ((contentLengthStr != null)&&(!"".equals(contentLengthStr))) {
                int contentLength = Integer.parseInt(contentLengthStr.trim());
                if (contentLength > 0) {
                    mContentBytes = readContentBody(contentLength);
                }
            }else {
                String transferEnc = mHeaderMap.get(H_TRANSFER_ENC);
                // Only an exact "chunked" value, in any letter case, is accepted. A list such as
                // "gzip, chunked" leaves the body empty.
                if((transferEnc != null)&&("chunked".equals(transferEnc.toLowerCase()))){
                    mContentBytes = readChunkedContent();
                }
            }

        } catch (IOException e) {
            LogUtil.d("HTTP response:" + mResponseCodeStr);
            LogUtil.d("HTTP parse fail:" + e);
        }
    }

    /**
     * 入力ストリームより、取得します。
     * @param buff バッファ
     * @return 取得したバイト数
     * @throws IOException IO例外が発生した場合
     */
    private int read(final byte[] buff) throws IOException {
        return mIs.read(buff);
    }

    /**
     * 入力ストリームより、取得します。
     * @param buff バッファ
     * @param offset バッファの開始位置
     * @param length 取得するバイト数
     * @return 取得したバイト数
     * @throws IOException IO例外が発生した場合
     */
    private int read(byte[] buff, int offset, int length) throws IOException {
        return mIs.read(buff, offset, length);
    }

    /**
     * 入力ストリームより、¥r¥nで終了する行を読みだし、1行のデータを返します。
     * @return :1行のデータ
     * @throws IOException IO例外が発生した場合
     */
    private String readAsciiUntilCrlf() throws IOException {
        final StringBuilder sb = new StringBuilder();
        while (true) {
            // Each byte becomes one char, so only single-byte (ASCII or Latin-1) text comes out
            // intact.
            int ch = mIs.read();
            // A line ends only at CR LF. The CR is removed, while a bare LF stays inside the line.
            // At end of stream the text read so far is returned, possibly empty, which ends the
            // header and chunk loops.
            if (((ch == '\n') && (sb.length()>0)
                    && (sb.charAt(sb.length()-1) == '\r'))) {
                sb.deleteCharAt(sb.length()-1);
                break;
            } else if (ch == -1) {
                break;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }
    /**
     * HTTPレスポンス１行目文字列よりステータスコードを取得します。ステータス コードの形式が正しくない場合は-1を返します。
     *
     * @param statusLine HTTPレスポンス１行目文字列
     * @return HTTPステータスコード
     */
    private int readStatusCodeLine(final String statusLine) {
        if (statusLine == null) {
            return -1;
        }
        int statusCode = -1;
        final Matcher m = RESPONSE_PARSE_PATTERN.matcher(statusLine);
        if (m.find()) {
            // For "HTTP/1.1 200 OK", group 1 is "HTTP/1.1" and group 2 is "200". A line with
            // nothing after the code, such as "HTTP/1.1 200", or a version such as "HTTP/2" yields
            // -1.
            final String httpver = m.group(1).toUpperCase();
            if (!httpver.startsWith("HTTP/1.")) {
                return statusCode;
            }
            statusCode = Integer.valueOf(m.group(2));
            return statusCode;
        } else {
            return statusCode;
        }
    }

    /**
     * Content-Length分だけ読み出して、Content-Bodyのバイトデータを返します。
     * @param contentLength Content-Length
     * @throws IOException IO例外が発生した場合
     */
    private byte[] readContentBody(final int contentLength) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buff = new byte[RESPONSE_BUFFER_SIZE];
        while (true) {
            final int len = read(buff);
            // Reads blocks of up to 4096 bytes until the collected size equals contentLength or
            // the stream ends. For 5000 bytes that is a read of 4096 and then one of 904, when
            // each read returns all it asks for.
            if (len >= 0) {
                baos.write(buff, 0, len);
                if (contentLength == baos.size()){
                    break;
                }
            } else {
                break;
            }
        }
        return baos.toByteArray();
    }

    /**
     * Chunkedレスポンス本体を読み込みます。<br>
     *
     * HTTPレスポンスのボディ部がChunked-Encodingで送信された場合に、各チャンクのデータを連結して返します。<br>
     * 16進数表記のchunk-size行を読み、そのバイト数だけchunk-dataを読み出します。<br>
     * chunk-sizeが0の行、または空行で終了します。<br>
     *
     * @return 連結したchunk-data
     * @throws IOException Chunkedレスポンス読み込み途中のIOエラー。
     */
    private byte[] readChunkedContent() throws IOException {
        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        final byte[] byteChunk = new byte[RESPONSE_BUFFER_SIZE];
        int chunkSize = -1;
        String chunkByteNum;
        while (true) {
            /* 16進数表記の$ChunkSize を読み出します。 */
            chunkByteNum = readAsciiUntilCrlf();
            // An empty line, including one produced at end of stream, ends the body.
            if (("".equals(chunkByteNum))){
                break;
            }
            final Matcher m = CHUNK_PARSE_PATTERN.matcher(chunkByteNum);
            if (m.find()) {
                // Any extension after the hex digits is dropped: "1a;name=v" gives "1a", a size of
                // 26.
                chunkByteNum = m.group(1);
                chunkSize = Integer.parseInt(chunkByteNum, 16);
            } else {
                continue;
            }
            /*
             * $ChunkSize が0より大きい場合、$ChunkSizeのバイト数だけ読み出します。
             */
            if (chunkSize > 0) {
                int offset = 0;
                while(offset < chunkSize){
                    // Never asks for more than the chunk still needs. That leaves the CRLF after
                    // the chunk data in the stream for the readAsciiUntilCrlf call below.
                    int readCount = read(byteChunk,0,Math.min(chunkSize-offset, byteChunk.length));
                    if (readCount < 0) {
                        // parse catches this exception. Because mContentBytes is assigned only
                        // when this method returns, the body then stays empty.
                        throw new EOFException("chunk data ended before chunk size " + chunkSize);
                    }
                    offset += readCount;
                    LogUtil.d("chunk size =" + chunkSize +"[" + chunkByteNum + "]");
                    LogUtil.d("read size =" + offset);
                    byteOutputStream.write(byteChunk, 0, readCount);
                }
                /* チャンク末尾のCRLFを読み飛ばす */
                readAsciiUntilCrlf();
            } else {
                // A size of zero marks the last chunk, and any trailer lines after it are not
                // read.
                break;
            }
        }
        return byteOutputStream.toByteArray();
    }

    /**
     * ヘッダ情報を読み込みます。
     * @return ヘッダ
     * @throws IOException IO例外が発生した場合
     */
    private Map<String, String> readHeader() throws IOException {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        String line;
        while (true) {
            line = readAsciiUntilCrlf();
            // The blank line after the headers ends the loop, and so does end of stream.
            if (line.length() == 0) {
                break;
            }
            final Matcher m = HEADER_PARSE_PATTERN.matcher(line);
            if (m.find()) {
                // Lines without a colon are skipped. "Content-Length:  120" gives key
                // "content-length" and value "120", because spaces and tabs after the colon are
                // dropped.
                result.put(m.group(1).toLowerCase(), m.group(2));
            }
        }
        return result;
    }
}
