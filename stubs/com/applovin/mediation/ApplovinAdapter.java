// Stands in for the AppLovin mediation adapter class; only its name keys the request extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
