/*
 * Provides one shared Jackson XML mapper, configured in a single field initializer, and wraps its
 * reads and writes in unchecked exceptions. Reads from a String, InputStream, Path or File each
 * have Class and TypeReference overloads. These only build a JavaType and delegate to the JavaType
 * overload, and Path goes through File. Writing offers raw bytes, or a pretty-printed string
 * passed through StringUtil.indent.
 */
package almero.connector.commons.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.dataformat.xml.util.DefaultXmlPrettyPrinter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import almero.connector.commons.json.JsonSerializationException;
import almero.connector.commons.util.StringUtil;

public enum XmlMapper {
    instance;

    public static XmlMapper of() {
        return instance;
    }

    /**
     * Jackson's XmlMapper is named in full because this enum has the same simple name. Each fluent
     * call returns the mapper, so the whole configuration runs once when the constant is built.
     * Settings match the JSON mapper, plus two more: an empty string or empty array where an
     * object is expected becomes null instead of an error. ACCEPT_SINGLE_VALUE_AS_ARRAY lets a
     * repeated element that appears only once still bind to a list.
     */
    private final ObjectMapper mapper = new com.fasterxml.jackson.dataformat.xml.XmlMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())

            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
            .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
            .enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

    /**
     * Returns the shared mapper, so changes a caller makes to its configuration affect every later
     * read and write.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }

    public <T> T readValue(String xml, Class<T> klass) {
        return readValue(xml, mapper.constructType(klass));
    }

    public <T> T readValue(String xml, TypeReference<T> typeReference) {
        return readValue(xml, mapper.constructType(typeReference));
    }

    public <T> T readValue(String xml, JavaType type) {
        // Every Exception, runtime ones included, is wrapped in XmlDeserializationException. The
        // message carries only the cause's text, not the XML input.
        try {
            return mapper.readValue(xml, type);
        } catch (Exception e) {
            throw new XmlDeserializationException(String.format("Failed reading string : %s", e.getMessage()), e);
        }
    }

    public <T> T readValue(InputStream inputStream, Class<T> klass) {
        return readValue(inputStream, mapper.constructType(klass));
    }

    public <T> T readValue(InputStream inputStream, TypeReference<T> typeReference) {
        return readValue(inputStream, mapper.constructType(typeReference));
    }


    public <T> T readValue(InputStream is, JavaType type) {
        try {
            return mapper.readValue(is, type);
        } catch (Exception e) {
            throw new XmlDeserializationException(String.format("Failed reading input stream : %s", e.getMessage()), e);
        }
    }

    public <T> T readValue(Path path, Class<T> klass) {
        return readValue(path, mapper.constructType(klass));
    }

    public <T> T readValue(Path path, TypeReference<T> typeReference) {
        return readValue(path, mapper.constructType(typeReference));
    }

    public <T> T readValue(Path path, JavaType type) {
        // Path reads reuse the File overload, whose error message names the file.
        return readValue(path.toFile(), type);
    }

    public <T> T readValue(File file, Class<T> klass) {
        return readValue(file, mapper.constructType(klass));
    }

    public <T> T readValue(File file, TypeReference<T> typeReference) {
        return readValue(file, mapper.constructType(typeReference));
    }

    public <T> T readValue(File file, JavaType type) {
        try {
            return mapper.readValue(file, type);
        } catch (Exception e) {
            throw new XmlDeserializationException(String.format("Failed reading file '%s': %s", file, e.getMessage()), e);
        }
    }

    public <T> byte[] writeAsBytes(T o) {
        try {
            return mapper.writeValueAsBytes(o);
        } catch (JsonProcessingException e) {
            // The message embeds the object's class name and its toString output.
            throw new XmlSerializationException(String.format("Fails to write XML '%s' '%s'", o.getClass().getName(), o), e);
        }
    }

    /**
     * Default XML printer, with no line-feed array indenter, unlike the JSON one.
     */
    private static final PrettyPrinter prettyPrinter = new DefaultXmlPrettyPrinter();

    public <T> String prettyPrint(T o) {
        return prettyPrint(o, 0);
    }

    /**
     * Pretty printing goes through a writer, so the shared mapper itself stays compact for
     * writeAsBytes.
     */
    public <T> String prettyPrint(T o, int indent) {
        try {
            return StringUtil.indent(mapper.writer(prettyPrinter).writeValueAsString(o), indent);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationException(String.format("Fails to jsonify '%s' '%s'", o.getClass().getName(), o), e);
        }
    }
}
