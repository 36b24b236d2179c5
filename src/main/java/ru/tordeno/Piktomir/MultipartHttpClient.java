/*
 * Builds a multipart/form-data POST request by streaming each part straight into an HTTP
 * connection, then reads the reply as text. The constructor opens the connection and its output
 * stream, so parts are added after construction and send comes once, last; it closes the writer
 * and the stream beneath it. Headers and text values go through a PrintWriter in the given
 * charset, while file bytes go directly to the same output stream. For that reason the writer is
 * flushed on each side of every binary write, which keeps the bytes in order.
 */
package ru.tordeno.Piktomir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP Client for sending multipart/form-data content to a server.
 */
public class MultipartHttpClient {
    private final String boundary;
    private PrintWriter writer;
    private String charsetName;
    private HttpURLConnection connection;
    private OutputStream outputStream;

    public MultipartHttpClient(String requestURL, String charset) throws IOException {
        this.charsetName = charset;

        // The boundary is built from the current time in milliseconds. The same string is declared
        // in the Content-Type header and marks the start of every part.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "Piktomir Android Agent");
        // Getting the output stream connects, so every request property has to be set before this
        // line.
        outputStream = connection.getOutputStream();
        // Auto-flush only affects println, printf and format, not append, so the methods below
        // flush explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param fileName attach file name
     * @param binaryData attach file content
     * @throws IOException
     */
    public void addFilePart(String fieldName, String fileName, byte[] binaryData) throws IOException {
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        // The type is guessed from the file name extension; for example, image.jpg gives
        // image/jpeg.
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Headers are flushed before the raw bytes so that the two writers' output reaches the
        // shared stream in the right order.
        writer.flush();

        outputStream.write(binaryData, 0, binaryData.length);
        outputStream.flush();

        // This CRLF ends the part's data before the next boundary line.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charsetName).append(
                "\r\n");
        writer.append("\r\n");
        // The value passes through the writer, so it is encoded in the client's charset.
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public List<String> send() throws IOException {
        List<String> response = new ArrayList<>();

        // A blank line and then the boundary with a trailing -- end the body. Closing the writer
        // also closes the output stream, which completes the request.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // getResponseCode waits for the server's status line.
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            // The reply is decoded with the platform default charset. readLine strips line
            // terminators, so callers rebuild the lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            // Any status other than 200 releases the connection and throws, including other 2xx
            // codes.
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}
