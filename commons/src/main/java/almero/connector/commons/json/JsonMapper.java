/*
 * Provides one shared Jackson ObjectMapper, configured once for java.time and Optional types and
 * for lenient reading, and wraps its calls so checked Jackson errors surface as unchecked
 * JsonSerializationException or JsonParsingException. Each read source (URL, String, Path, File,
 * InputStream, byte array, Reader, DataInput) has Class and TypeReference overloads. These only
 * turn their argument into a JavaType and delegate to the JavaType overload, which does the actual
 * read and error wrapping. Path reads go through the File overload. Every method uses the same
 * mapper, so its configuration applies to every call.
 */
package almero.connector.commons.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Path;

import almero.connector.commons.util.StringUtil;

/**
 * Wrapping jackson ObjectMapper
 */
public enum JsonMapper {
    /**
     * The single enum constant is the only instance. Its constructor runs once, when the enum
     * class is initialized, so the mapper is fully configured before any method can reach it.
     */
    instance;

    public static JsonMapper of() {
        return instance;
    }


    /**
     * Static fields of an enum are initialized after its constants are built, so the constructor
     * must not read this field; only prettyPrint uses it, later. Array elements go on separate
     * lines through the system line-feed indenter.
     */
    private static final PrettyPrinter prettyPrinter = new DefaultPrettyPrinter()
            .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);

    private final ObjectMapper mapper = new ObjectMapper();

    JsonMapper() {
        // Jdk8Module handles Optional and related types, and JavaTimeModule adds the java.time
        // types that the plain mapper cannot read or write.
        mapper.registerModule(new Jdk8Module());
        mapper.registerModule(new JavaTimeModule());

        // java.time values are written as ISO-8601 text instead of numeric timestamps.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // JSON properties with no matching field are ignored instead of failing the whole read.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Unknown enum text maps to the constant annotated with @JsonEnumDefaultValue, if the enum
        // declares one.
        mapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        // A lone value where a collection is expected is read as a one-element collection, e.g.
        // "ids": 5 binds to a List as [5].
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    }

    /**
     * Returns the shared mapper itself, so any configuration a caller changes on it affects every
     * other user of this singleton.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }

    public <T> JavaType constructType(Class<T> klass) {
        return mapper.constructType(klass);
    }

    /**
     * TypeReference keeps generic arguments, e.g. new TypeReference<List<Foo>>(){} yields
     * List<Foo> rather than a raw List.
     */
    public <T> JavaType constructType(TypeReference<T> klass) {
        return mapper.getTypeFactory().constructType(klass);
    }

    public <T> byte[] writeAsBytes(T o) {
        try {
            return mapper.writeValueAsBytes(o);
        } catch (JsonProcessingException e) {
            // The message embeds the object's class name and its toString output.
            throw new JsonSerializationException(String.format("Fails to jsonify '%s' '%s'", o.getClass().getName(), o), e);
        }
    }

    public <T> String print(T o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationException(String.format("Fails to jsonify '%s' '%s'", o.getClass().getName(), o), e);
        }
    }


    public <T> String prettyPrint(T o) {
        return prettyPrint(o, 0);
    }

    /**
     * Serializes through a writer that carries the shared pretty printer, leaving the mapper's own
     * settings untouched, then hands the text to StringUtil.indent with the given indent. The
     * one-argument form passes 0.
     */
    public <T> String prettyPrint(T o, int indent) {
        try {
            return StringUtil.indent(mapper.writer(prettyPrinter).writeValueAsString(o), indent);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationException(String.format("Fails to jsonify '%s' '%s'", o.getClass().getName(), o), e);
        }
    }


    public <T> T readUrl(URL url, Class<T> klass) {
        return readUrl(url, mapper.constructType(klass));
    }

    public <T> T readUrl(URL url, TypeReference<T> typeReference) {
        return readUrl(url, mapper.constructType(typeReference));
    }

    public <T> T readUrl(URL url, JavaType type) {
        // JsonProcessingException is a subclass of IOException, so it must be caught first. Parse
        // and mapping errors then get a message naming the target type, and plain I/O failures get
        // a reading message.
        try {
            return mapper.readValue(url, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing url '%s' to '%s': %s", url, type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading url '%s': %s", url, e.getMessage()), e);
        }
    }

    public <T> T readValue(String json, Class<T> klass) {
        return readValue(json, mapper.constructType(klass));
    }

    public <T> T readValue(String json, TypeReference<T> typeReference) {
        return readValue(json, mapper.constructType(typeReference));
    }

    public <T> T readValue(String json, JavaType type) {
        // The String overload declares only JsonProcessingException, so no I/O branch is needed.
        // The full input text is copied into the error message.
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing string '%s' to '%s': %s", json, type.getTypeName(), e.getMessage()), e);
        }
    }

    public <T> T readFromFile(Path path, Class<T> klass) {
        return readFromFile(path, mapper.constructType(klass));
    }

    public <T> T readFromFile(Path path, TypeReference<T> typeReference) {
        return readFromFile(path, mapper.constructType(typeReference));
    }

    public <T> T readFromFile(Path path, JavaType type) {
        // The Path is converted to a File so that the File overload does the reading and error
        // wrapping.
        return readFromFile(path.toFile(), type);
    }

    public <T> T readFromFile(File file, Class<T> klass) {
        return readFromFile(file, mapper.constructType(klass));
    }

    public <T> T readFromFile(File file, TypeReference<T> typeReference) {
        return readFromFile(file, mapper.constructType(typeReference));
    }

    public <T> T readFromFile(File file, JavaType type) {
        try {
            return mapper.readValue(file, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing file '%s' to '%s': %s", file, type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading file '%s': %s", file, e.getMessage()), e);
        }
    }

    public <T> T readFromInputStream(InputStream is, Class<T> klass) {
        return readFromInputStream(is, mapper.constructType(klass));
    }

    public <T> T readFromInputStream(InputStream is, TypeReference<T> typeReference) {
        return readFromInputStream(is, mapper.constructType(typeReference));
    }

    public <T> T readFromInputStream(InputStream is, JavaType type) {
        // Jackson's default AUTO_CLOSE_SOURCE, which this mapper leaves on, closes the stream
        // after reading. Unlike the URL and File variants, the error message cannot name the
        // source.
        try {
            return mapper.readValue(is, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing input stream to '%s': %s", type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading input stream : %s", e.getMessage()), e);
        }
    }

    public <T> T readFromBytes(byte[] src, Class<T> klass) {
        return readFromBytes(src, mapper.constructType(klass));
    }

    public <T> T readFromBytes(byte[] src, TypeReference<T> typeReference) {
        return readFromBytes(src, mapper.constructType(typeReference));
    }

    public <T> T readFromBytes(byte[] src, JavaType type) {
        // readValue on a byte array still declares IOException, so both catch branches are kept.
        try {
            return mapper.readValue(src, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing byte array to '%s': %s", type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading byte array : %s", e.getMessage()), e);
        }
    }

    public <T> T readFromReader(Reader src, Class<T> klass) {
        return readFromReader(src, mapper.constructType(klass));
    }

    public <T> T readFromReader(Reader src, TypeReference<T> typeReference) {
        return readFromReader(src, mapper.constructType(typeReference));
    }

    public <T> T readFromReader(Reader src, JavaType type) {
        try {
            return mapper.readValue(src, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing reader to '%s': %s", type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading reader : %s", e.getMessage()), e);
        }
    }

    public <T> T readFromDataInput(DataInput src, Class<T> klass) {
        return readFromDataInput(src, mapper.constructType(klass));
    }

    public <T> T readFromDataInput(DataInput src, TypeReference<T> typeReference) {
        return readFromDataInput(src, mapper.constructType(typeReference));
    }

    public <T> T readFromDataInput(DataInput src, JavaType type) {
        try {
            return mapper.readValue(src, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(String.format("Failed parsing data input to '%s': %s", type.getTypeName(), e.getMessage()), e);
        } catch (IOException e) {
            throw new JsonParsingException(String.format("Failed reading data input : %s", e.getMessage()), e);
        }
    }
}
