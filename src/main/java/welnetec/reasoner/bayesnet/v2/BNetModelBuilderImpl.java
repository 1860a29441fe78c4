/*
 * Builds a two-state Bayesian model of properties and their observations, by chained addProperty
 * and addObservation calls or from JSON through load. A property's per-slot transition
 * probabilities come from the exponential of a symmetric rate matrix, and a mapping bends its
 * belief toward its reference. An observation gets conditional probabilities from its strength and
 * influence and attaches to the last property added, so the slot period must be set first and
 * observations must follow their property.
 */
package welnetec.reasoner.bayesnet.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

import welnetec.reasoner.ReasonerArgs;
import welnetec.reasoner.bayesnet.BNetModel;
import welnetec.reasoner.bayesnet.BNetModelBuilder;
import welnetec.reasoner.bayesnet.BNetObservationNode;
import welnetec.reasoner.bayesnet.BNetPropertyNode;

public class BNetModelBuilderImpl extends BNetModelBuilder {
	public final String PARAM_KEY_REFERENCE = "reference";
	public final String PARAM_KEY_SURVIVAL = "survival";
	public final String PARAM_KEY_STRENGTH = "strength";
	public final String PARAM_KEY_INFLUENCE = "influence";

	public final double DEFAULT_VALUE_REFERENCE = 0.5;
	public final long DEFAULT_VALUE_SURVIVAL = 60_000 * 5; // 5 minutes
	public final ObsStrengthEnum DEFAULT_VALUE_STRENGTH = ObsStrengthEnum.MEDIUM;

	public final double PRIOR_PROB_OBSERVATION = 0.5;
	public final double PRIOR_PROB_PROPERTY = 0.5;

	public enum ObsInfluenceEnum {
		// Help
		REINFORCES,
		// Hurt
		UNDERMINES
	}
	/**
	 * Ratios further below 1 make stronger observations, so VERY_HIGH (0.1) moves belief most and
	 * VERY_LOW (0.9) least.
	 */
	public enum ObsStrengthEnum {
		// Likelihood ratios
		VERY_LOW(9/10.0),
		LOW(7/10.0),
		MEDIUM(1/2.0),
		HIGH(3/10.0),
		VERY_HIGH(1/10.0);

		private double likelihoodRatio;

		ObsStrengthEnum(double lr) {
			likelihoodRatio = lr;
		}

		/**
		 * Any influence other than REINFORCES, null included, takes the reciprocal, e.g. HIGH
		 * gives 0.3 or about 3.33.
		 */
		double getLikelihood(ObsInfluenceEnum influence) {
			if (influence == ObsInfluenceEnum.REINFORCES)
				return likelihoodRatio;
			// else (henceforth, UNDERMINES)
			return (1/likelihoodRatio);
		}
	}

	/**
	 * Target of addObservation; replaced by each addProperty call.
	 */
	private BNetPropertyNode lastProperty;

	public BNetModelBuilderImpl() {
		model = new BNetModel(new BNetInferenceImpl());
	}

	@Override
	public BNetModelBuilder addProperty(String name, Object... parameters) {
		Map<String, Object> paramsMap = ReasonerArgs.mapOf(parameters);

		long survivalInMillis = (long) paramsMap.getOrDefault(PARAM_KEY_SURVIVAL, DEFAULT_VALUE_SURVIVAL);
		double reference = (double) paramsMap.getOrDefault(PARAM_KEY_REFERENCE, DEFAULT_VALUE_REFERENCE);  

		assert name != null && !name.isEmpty() && model.getProperty(name) == null : "Invalid property name";
		assert reference >= 0.0 && reference <= 1.0 : "Invalid reference value";
		assert survivalInMillis > 0.0 : "Invalid survival value";
		assert model.getSlotPeriod() > 0 : "The slot period need to be configured previously";		
		// Symmetric rates; the reference is applied afterwards by the belief mapping
		double lambda = (1.0/survivalInMillis) * model.getSlotPeriod();
		// With a 60000 ms slot and the 300000 ms default survival, lambda is 0.2; equal rates make
		// the stationary split 0.5/0.5, matching PRIOR_PROB_PROPERTY.
		double mu = lambda;

		// diagonalize {{-l,l},{m,-m}} => Has a fixed point as one eigen
		EigenDecomposition eigen = new EigenDecomposition(MatrixUtils.createRealMatrix(new double[][]{{-(1.0*lambda), lambda},{mu, -(1.0*mu)}}));
		// Calculate stochastic matrix by exponential of eigen values
		double[][] d = eigen.getD().getData();
		for (int i=0; i < d.length; i++) {
			d[i][i] = Math.exp(d[i][i]);
		}
		// Invert V/eigen vectors 
		RealMatrix matV_inv = MatrixUtils.inverse(eigen.getV());
		// Calc transition probabilities: this = matV * exp(eigen) * V_inv
		RealMatrix matP = eigen.getV().multiply(MatrixUtils.createRealMatrix(d)).multiply(matV_inv);
		// The eigenvalues are 0 and -2*lambda, so entry(0,0) = (1+e^(-2*lambda))/2 and entry(1,0)
		// = (1-e^(-2*lambda))/2; lambda 0.2 gives {0.1648, 0.8352}.
		double[] transitionPr = new double[]{ matP.getEntry(1, 0), matP.getEntry(0, 0) };

		// Creates a property
		lastProperty = new BNetPropertyNode(name, PRIOR_PROB_PROPERTY, transitionPr,
				(double belief) -> {
					// Keeps 0 and 1 fixed and sends 0.5 to reference, e.g. with reference 0.8,
					// 0.25 becomes 0.4 and 0.75 becomes 0.9; reference is captured, so it must
					// stay effectively final.
					return (belief < PRIOR_PROB_PROPERTY) ? 
							(2*belief*reference) :
								(2*belief*(1.0-reference) + (2*reference - 1.0));
				});

		// Adds a property
		model.addProperty(lastProperty);

		return this;
	}
	@Override
	public BNetModelBuilder addObservation(String name, Object... parameters) {
		Map<String, Object> paramsMap = ReasonerArgs.mapOf(parameters);

		ObsInfluenceEnum influence = (ObsInfluenceEnum) paramsMap.getOrDefault(PARAM_KEY_INFLUENCE, null);
		ObsStrengthEnum strength = (ObsStrengthEnum) paramsMap.getOrDefault(PARAM_KEY_STRENGTH, DEFAULT_VALUE_STRENGTH);

		assert lastProperty != null : "Property not found";
		assert name != null && !name.isEmpty() && lastProperty.getObservation(name) == null : "Invalid observation name";
		assert influence != null : "Observation influence is missing";

		// For likelihood ratio L these reduce to 1/(L+1) and L/(L+1), which sum to 1; e.g. MEDIUM
		// reinforcing (L=0.5) gives 2/3 and 1/3.
		double[] conditionalPr = new double[2];
		// P(p|ev) = P(p) => P(p|evi) / ( P(p) * P(p|evi) + (1-P(p)) * P(~p|evi) )
		conditionalPr[1] = PRIOR_PROB_PROPERTY / ( PRIOR_PROB_PROPERTY * strength.getLikelihood(influence) + PRIOR_PROB_PROPERTY );
		conditionalPr[0] = strength.getLikelihood(influence) * conditionalPr[1];

		lastProperty.addObservation( new BNetObservationNode(name, conditionalPr) );

		return this;
	}

	@Override
	public BNetModelBuilder load(JsonObject model) throws IOException {
		JsonArray observations = null;
		JsonArray properties = null;

		// Read first so that setSlotPeriod runs before addProperty needs it.
		if (model.has("period")) {
			setSlotPeriod( readTimeInMillis(model.get("period").getAsJsonObject()) );
		}
		if (model.has("observations")) {
			observations = model.get("observations").getAsJsonArray();
		}
		if (model.has("properties")) {
			properties = model.get("properties").getAsJsonArray();

			for (int i = 0; i < properties.size(); i++) {
				String propName = null;
				Double reference = null;
				Long survival = null;

				JsonObject obj = properties.get(i).getAsJsonObject();

				if (obj.has("name")) {
					propName = obj.get("name").getAsString();
				}
				if (obj.has("reference")) {
					reference = obj.get("reference").getAsDouble();
				}
				if (obj.has("survival")) {
					survival = readTimeInMillis(obj.get("survival").getAsJsonObject());
				}

				addProperty(propName, PARAM_KEY_REFERENCE, reference, PARAM_KEY_SURVIVAL, survival);

				for (int j = 0; observations != null && j < observations.size(); j++) {
					String obsName = null;
					ObsInfluenceEnum influence = null;
					ObsStrengthEnum strength = null;

					obj = observations.get(j).getAsJsonObject();

					// Each property scans the whole observation array and matches its name
					// ignoring case; unknown influence or strength text makes valueOf throw
					// IllegalArgumentException.
					if (obj.has("property") && obj.get("property").getAsString().equalsIgnoreCase(propName)) {
						if (obj.has("name")) {
							obsName = obj.get("name").getAsString();
						}
						if (obj.has("influence")) {
							influence = ObsInfluenceEnum.valueOf(obj.get("influence").getAsString().toUpperCase());
						}
						if (obj.has("strength")) {
							strength = ObsStrengthEnum.valueOf(obj.get("strength").getAsString().toUpperCase());
						}

						addObservation(obsName, PARAM_KEY_INFLUENCE, influence, PARAM_KEY_STRENGTH, strength);
					}
				}
			}
		}
		return this;
	}
	
	/**
	 * Converts value and unit to milliseconds, e.g. 2 minutes gives 120000; no unit means
	 * milliseconds, while no value or an unknown unit yields null.
	 */
	private Long readTimeInMillis(JsonObject jsonObject) {
		Long result = null;

		if (jsonObject.has("value")) {
			result = jsonObject.get("value").getAsLong();

			if (jsonObject.has("unit")) {
				switch (jsonObject.get("unit").getAsString()) {
					case "hours":
						result=result*60*60*1000;
						break;
					case "minutes":
						result=result*60*1000;
						break;
					case "seconds":
						result=result*1000;
						break;
					case "milliseconds":
						break;
					default : result = null;
						break;
				}
			}
		}
		return result;
	}
}
