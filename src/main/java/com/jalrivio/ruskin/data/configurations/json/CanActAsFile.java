/*
 * Jackson-bound model of a can-act-as JSON document: a default product, the product part numbers
 * and a file section, plus a list of configuration files that callers add after parsing. readFile
 * reads a document from disk and decrypts it first when the path has the SCAA extension.
 * toJsonString writes the object back out as pretty-printed JSON.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CanActAsFile {
    @JsonProperty(value = "defaultProduct")
    private String defaultProduct;

    @JsonProperty(value = "products")
    private String[] products;

    private static boolean isSecuredConfigurationFile(String filePath) {
        return filePath.endsWith(RBRFileTypeID.SCAA.getExtension());
    }

    /**
     * Matches property names regardless of case, like the mapper in ArenaManager.
     */
    public static CanActAsFile readFile(String path) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        String content = FileUtilities.readFileAsString(path);
        if (isSecuredConfigurationFile(path)) {
            content = Security.decrypt(content);
        }
        
        return mapper.readValue(content, CanActAsFile.class);
    }

    @JsonProperty(value = "file")
    private File file = new File();

    /**
     * Starts empty and is filled only through addConfigurationFile. ArenaManager adds the part's
     * own file first, then one file for each product.
     */
    private final List<ConfigurationFile> files = new ArrayList<>();

    public void addConfigurationFile(ConfigurationFile file) {
        files.add(file);
    }

    public List<ConfigurationFile> getConfigurationFiles() {
        return files;
    }

    public String getDefaultProduct() {
        return defaultProduct;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns a copy, so callers cannot change the stored array. The setter copies its input for
     * the same reason.
     */
    public String[] getProducts() {
        return products == null ? null : products.clone();
    }

    public void setDefaultProduct(String defaultProduct) {
        this.defaultProduct = defaultProduct;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setProducts(String[] products) {
        this.products = products == null ? null : products.clone();
    }

    public String toJsonString() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }
}
