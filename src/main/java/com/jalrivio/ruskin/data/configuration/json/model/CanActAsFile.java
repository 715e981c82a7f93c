/*
 * Represents a file that lists products, a default product and a set of BOM configurations.
 * readFile loads the text, decrypts it when the path carries the secured configuration extension,
 * and maps it case-insensitively. toJsonString writes the object back out as pretty-printed JSON.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are optional (nullable).
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class CanActAsFile {

	/**
	 * Whether to decrypt is decided by the file extension alone, not by the content.
	 */
	private static boolean isSecuredConfigurationFile(String filePath) {
		return filePath.endsWith(RBRFileTypeID.SCAA.getExtension());
	}

	public static CanActAsFile readFile(String path) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure( MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true );

		String content = FileUtilities.readFileAsString(path);
		if (isSecuredConfigurationFile(path)) {
			content = Security.decrypt(content);
		}
		
		return mapper.readValue(content, CanActAsFile.class);
	}


	@JsonProperty("defaultProduct")
	private String defaultProduct;

	@JsonProperty("file")
	private File file = new File();

	@JsonProperty("products")
	private String[] products;

	public void addConfiguration(BomConfiguration configuration) {
		// Appends to the internal list. getConfigurations returns that same list, so callers see
		// and can change its contents.
		this.configurations.add(configuration);
	}
	
	public List<BomConfiguration> getConfigurations() {
		return this.configurations;
	}

	@JsonProperty("configurations")
	private final List<BomConfiguration> configurations =new ArrayList<>();

	public String getDefaultProduct() {
		return defaultProduct;
	}

	public File getFile() {
		return file;
	}

	public String[] getProducts() {
		// Products are cloned on get and set, so callers cannot alter the stored array, and null
		// stays null.
		return products == null ? null : products.clone();
	}

	public void setDefaultProduct(String aDefaultProduct) {
		defaultProduct = aDefaultProduct;
	}

	public void setFile(File someFile) {
		file = someFile;
	}

	public void setProducts(String[] someProducts) {
		products = someProducts == null ? null : someProducts.clone();
	}

	public String toJsonString() throws JsonProcessingException {
		 ObjectMapper mapper = new ObjectMapper();
		 // Uses a default mapper, without the case-insensitive setting used for reading.
		 return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
	}

}
