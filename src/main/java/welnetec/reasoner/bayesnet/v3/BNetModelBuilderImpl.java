/*
 * Assembles a Bayesian-network model, driven by BNetInferenceImpl, either through direct builder
 * calls or from a JSON description. addProperty creates a property node and remembers it as
 * lastProperty, and each later addObservation attaches to that remembered property, so
 * observations must follow the property they belong to. The model's slot period must be set before
 * any property is added. load reads the period first, then adds each property and scans the whole
 * observations array for the blocks that name it.
 */
package welnetec.reasoner.bayesnet.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import welnetec.reasoner.ReasonerArgs;
import welnetec.reasoner.bayesnet.BNetModel;
import welnetec.reasoner.bayesnet.BNetModelBuilder;
import welnetec.reasoner.bayesnet.BNetObservationNode;
import welnetec.reasoner.bayesnet.BNetPropertyNode;

public class BNetModelBuilderImpl extends BNetModelBuilder {

    public enum ObsInfluenceEnum {REINFORCES, UNDERMINES}

    /**
     * Each strength holds the likelihood ratio of one observation. REINFORCES uses it as is and
     * UNDERMINES inverts it, so HIGH gives 0.3 or about 3.33.
     */
    public enum ObsStrengthEnum {
        VERY_LOW(0.9), LOW(0.7), MEDIUM(0.5), HIGH(0.3), VERY_HIGH(0.1);
        private double likelihoodRatio;

        ObsStrengthEnum(double lr) {
            likelihoodRatio = lr;
        }

        double getLikelihood(ObsInfluenceEnum influence) {
            if (influence == ObsInfluenceEnum.REINFORCES)
                return likelihoodRatio;
            else
                return 1 / likelihoodRatio;
        }
    }



    /**
     * These keys are paired with values in the parameters of addProperty and addObservation, the
     * way load passes them.
     */
    public final String PARAM_KEY_REFERENCE = "reference";
    public final String PARAM_KEY_SURVIVAL = "survival";
    public final String PARAM_KEY_STRENGTH = "strength";
    public final String PARAM_KEY_INFLUENCE = "influence";
    public final double DEFAULT_VALUE_REFERENCE = 0.5;
    public final long DEFAULT_VALUE_SURVIVAL = 5 * 60 * 1000; // 5 minutes in milliseconds
    public final ObsStrengthEnum DEFAULT_VALUE_STRENGTH = ObsStrengthEnum.MEDIUM;
    public final double LR_SURVIVAL_THRESHOLD = 0.95;
    public final double PRIOR_PROB_OBSERVATION = 0.5;
    public final double PRIOR_PROB_PROPERTY = 0.5;
    /**
     * Target of every addObservation call, and null until the first addProperty.
     */
    private BNetPropertyNode lastProperty;

    public BNetModelBuilderImpl() {
        super();
        // The inference engine keeps a per-property observation history whose evidence decays at
        // the lambda computed in addObservation.
        this.model = new BNetModel(new BNetInferenceImpl());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BNetModelBuilder addProperty(String name, Object... parameters) {
        Map<String, Object> paramsMap = ReasonerArgs.mapOf(parameters);
        double reference = (Double) paramsMap.getOrDefault(PARAM_KEY_REFERENCE, DEFAULT_VALUE_REFERENCE);

        // These checks run only when the JVM enables assertions, so without them invalid names or
        // references are not rejected here.
        assert name != null && !name.isEmpty() && model.getProperty(name) == null
                : "Invalid property name";
        assert reference >= 0 && reference <= 1
                : "Invalid reference value";
        assert model.getSlotPeriod() > 0
                : "The slot period need to be configured previously";

        // create the property node
           lastProperty = new BNetPropertyNode(name, PRIOR_PROB_PROPERTY, b -> {
            // The function maps [0,1] piecewise-linearly, sending 0 to 0, 0.5 to reference and 1
            // to 1. For reference 0.8, 0.25 becomes 0.4 and 0.75 becomes 0.9.
            if (b < PRIOR_PROB_PROPERTY)
                return 2 * b * reference;
            else
                return 2 * b * (1 - reference) + 2 * reference - 1;
        });

        // register this property to the model and keep 'lastProperty'
        this.model.addProperty(lastProperty);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BNetModelBuilder addObservation(String name, Object... parameters) {

        Map<String, Object> paramsMap = ReasonerArgs.mapOf(parameters);
        long survivalInMillis = (Long) paramsMap.getOrDefault(PARAM_KEY_SURVIVAL, DEFAULT_VALUE_SURVIVAL);
        ObsInfluenceEnum influence = (ObsInfluenceEnum) paramsMap.getOrDefault(PARAM_KEY_INFLUENCE, null);
        ObsStrengthEnum strength = (ObsStrengthEnum) paramsMap.getOrDefault(PARAM_KEY_STRENGTH, DEFAULT_VALUE_STRENGTH);

        assert this.lastProperty != null
                : "Property not found";
        assert name != null && !name.isEmpty() && this.lastProperty.getObservation(name) == null
                : "Invalid observation name";
        assert influence != null
                : "Observation influence is missing";
        assert survivalInMillis > 0
                : "Invalid survival value";

        double[] conditionalPr = new double[2];
        // With both observation priors at 0.5, this reduces to 1/(1+L) for likelihood L, and the
        // next line gives L/(1+L). The two entries therefore sum to 1 and their ratio is L, so
        // MEDIUM reinforcing gives about 0.667 and 0.333.
        conditionalPr[1] = PRIOR_PROB_OBSERVATION / (PRIOR_PROB_OBSERVATION + PRIOR_PROB_OBSERVATION * strength.getLikelihood(influence));
        conditionalPr[0] = strength.getLikelihood(influence) * conditionalPr[1];

        // decay rate so that the evidence fades to the residual deviation after the survival time
        double lambda;
        // The inference scales each conditional probability's deviation from 0.5 by
        // exp(-2*lambda*elapsed millis). Lambda is solved so that this deviation shrinks to the
        // fixed residual constant exactly after survivalInMillis. The two branches take the
        // deviation's absolute value on either side of 0.5, and a larger starting deviation or a
        // shorter survival gives a faster decay.
        if (conditionalPr[1] > 0.5)
            lambda = -1.0 / (2 * survivalInMillis) * (Math.log(0.012820512820512886) - Math.log(conditionalPr[1] - 0.5));
        else
            lambda = -1.0 / (2 * survivalInMillis) * (Math.log(0.01282051282051283) - Math.log(0.5 - conditionalPr[1]));
        lastProperty.addObservation(new BNetObservationNode(name, conditionalPr, lambda));
        return this;
    }

    @Override
    public BNetModelBuilder load(JsonObject model) throws IOException {
        // The observations array is captured before properties are processed because each property
        // scans it in full. The period must also be read first, since addProperty asserts a
        // positive slot period.
        JsonArray observations = null;
        JsonArray properties = null;
        JsonObject obj;


        // read the inference period
        if (model.has("period"))
            this.setSlotPeriod(readTimeInMillis(model.get("period").getAsJsonObject()));

        // read the observations block
        if (model.has("observations"))
            observations = model.get("observations").getAsJsonArray();


        // An observation block is attached only when its property field matches the current
        // property name, ignoring case. Blocks naming no listed property are never added, and a
        // block is added once for each property it matches.
        if (model.has("properties")) {
            properties = model.get("properties").getAsJsonArray();
            // read each property in the properties array
            for (int i = 0; i < properties.size(); i++) {
                String propName = null;
                Double reference = null;
                obj = properties.get(i).getAsJsonObject();

               //read the property name
                if (obj.has("name"))
                    propName = obj.get("name").getAsString();

                 //read the property reference value
                if (obj.has("reference"))
                    reference = obj.get("reference").getAsDouble();

                //add the property to the model
                addProperty(propName, PARAM_KEY_REFERENCE, reference);

                // read each observation block in the observation array
                for (int j = 0; observations != null && j < observations.size(); j++) {
                    String obsName = null;
                    ObsInfluenceEnum influence = null;
                    // Fields absent from the JSON stay null and are passed to addObservation as
                    // such.
                    ObsStrengthEnum strength = null;
                    Long survival = null;

                    // obj is reused here, replacing the property object already read, which is
                    // safe because propName has been extracted.
                    obj = observations.get(j).getAsJsonObject();

                    //the current observation block belong to the current property?
                    if (obj.has("property") && obj.get("property").getAsString().equalsIgnoreCase(propName)){
                        //read the observation name
                        if (obj.has("name"))
                            obsName = obj.get("name").getAsString();

                       //read the observation influence
                        if (obj.has("influence"))
                            influence = ObsInfluenceEnum.valueOf(obj.get("influence").getAsString().toUpperCase());

                       //read the observation strength
                        if (obj.has("strength"))
                            strength = ObsStrengthEnum.valueOf(obj.get("strength").getAsString().toUpperCase());

                       //read the observation survival
                        if (obj.has("survival"))
                            survival = readTimeInMillis(obj.get("survival").getAsJsonObject());

                        //add the observation node to the current property
                        addObservation(obsName, PARAM_KEY_INFLUENCE, influence, PARAM_KEY_STRENGTH, strength, PARAM_KEY_SURVIVAL, survival);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Multiplies the value by the unit's factor, so 2 minutes yields 120000. Without a unit the
     * value is taken as milliseconds, and an unknown unit or a missing value yields null.
     */
    private Long readTimeInMillis(JsonObject jsonObject) {
        Long result = null;
        if (jsonObject.has("value")) {
            result = jsonObject.get("value").getAsLong();
            if (jsonObject.has("unit"))
                switch (jsonObject.get("unit").getAsString()) {
                    case "hours":
                        result *= 60 * 60 * 1000;
                        break;
                    case "minutes":
                        result *= 60 * 1000;
                        break;
                    case "seconds":
                        result *= 1000;
                        break;
                    case "milliseconds":
                        break;
                    default:
                        result = null;
                }
        }
        return result;
    }
}
