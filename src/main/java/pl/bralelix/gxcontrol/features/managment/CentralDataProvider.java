package pl.bralelix.gxcontrol.features.managment;

import pl.bralelix.gxcontrol.database.domain.Central;

/**
 * Single accessor for central data; implementations decide where it is kept.
 */
public interface CentralDataProvider {

	/**
	 * @return currently stored central data.
	 */
	Central getCentral();
}
