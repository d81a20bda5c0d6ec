/*
 * Checks how DefaultQuoteGenerator turns recap lines into a quote map with account credentials,
 * and into web-form parameters. Each test builds a project holding one configuration of a fixed
 * armchair priced 100 with zero ecotax. It wraps that configuration in a ProjectRecapView and
 * passes a list of such views to the generator. The quote test also tags a customer name and sets
 * a quantity.
 */
package com.talrerel.osmose.core.project.quote;

import static com.talrerel.osmose.core.model.ModelFixtures.configuration;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.report.AppFixtures;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DefaultQuoteGeneratorTest {

    private final DefaultQuoteGenerator generator = new DefaultQuoteGenerator();

    @Before
    public void setUp() {
        // No file layer is given. The recording settings answer getViewState with
        // CONFIGURATION_REFERENCE.
        AppFixtures.init(new ModelFixtures.TestModelApp(), null);
    }

    private static Configuration armchair() {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = 5L;
        data.name = "Lounge";
        data.reference = "R1";
        // The short description is used as the first part of the web-form product reference.
        data.shortDescription = Optional.of("Armchair");
        data.price = Optional.of(new BigDecimal("100"));
        data.ecotax = Optional.of(BigDecimal.ZERO);
        data.displayPrice = true;
        return configuration(new Furniture(data));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCartBecomesTheQuoteMapWithTheEcolixAccountAndTheCustomer() {
        final Configuration configuration = armchair();
        final Project project = new Project();
        project.addConfiguration(configuration);
        // The tag carries its category's database value and is filed under that same category. The
        // map's customer entry comes from this tag.
        project.addTagOfCategory(
                new LocalTag("Mrs Smith", LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue),
                LocalTag.ProjectTagCategory.CUSTOMER_NAME);
        final ProjectRecapView line = new ProjectRecapView(configuration, project);
        line.setQuantity(2);

        // The arguments are the recap lines, an optional external token, then login, password and
        // store code, which come back under the ecolix_ keys.
        final Map<String, Object> quote = generator.toQuoteMap(
                Lists.newArrayList(line), Optional.of("token-1"), "login", "secret", "store-42");

        assertEquals("token-1", quote.get("external_token_id"));
        assertEquals("Mrs Smith", quote.get("customer"));
        assertEquals("login", quote.get("ecolix_login"));
        assertEquals("secret", quote.get("ecolix_password"));
        assertEquals("store-42", quote.get("ecolix_storecode"));
        final List<Map<String, Object>> furnitures = (List<Map<String, Object>>) quote.get("furnitures");
        assertEquals(1, furnitures.size());
        assertEquals("R1", furnitures.get(0).get("reference"));
        assertEquals(5L, furnitures.get(0).get("id"));
        // The quantity is stored as a long: setQuantity(2) gives 2L, so the expected value must be
        // a long too.
        assertEquals(2L, furnitures.get(0).get("quantity"));
        // The price is the configuration's unit total, not multiplied by the quantity.
        assertEquals(configuration.prices().total(), furnitures.get(0).get("price"));
    }

    @Test
    public void theWebFormQueryNamesTheProductEncoded() {
        final Configuration configuration = armchair();
        final Project project = new Project();
        project.addConfiguration(configuration);

        final QuoteGenerator.WebFormParameters parameters =
                generator.toWebFormParameters(Lists.newArrayList(new ProjectRecapView(configuration, project)));

        // The product reference joins short description, reference and name with " - " and is
        // form-encoded, so spaces become "+". With no shade, color_ref is empty.
        assertEquals("?product_ref=Armchair+-+R1+-+Lounge&color_ref=", parameters.query);
        assertEquals("Lounge", parameters.furnitureName);
        assertEquals("", parameters.shadeNames);
    }

    @Test(expected = IllegalArgumentException.class)
    public void theWebFormTakesExactlyOneLine() {
        // An empty list of lines throws IllegalArgumentException.
        generator.toWebFormParameters(Lists.<ProjectRecapView>newArrayList());
    }
}
