/*
 * Stand-in for the host application's persistence registry: there is no database, and
 * the sessions of its one persistence unit do nothing.
 */
package com.obnozo.labimage.core.db.external.utility;

import java.lang.reflect.Proxy;

import org.hibernate.Session;

public class LIPersistenceUtilityRegistry {

	/** The name of the host's persistence unit for devices. */
	public static final String DEVICES_UNIT = "datamodelDevices"; //$NON-NLS-1$

	private static final LIPersistenceUtilityRegistry instance = new LIPersistenceUtilityRegistry();

	/** A persistence unit. */
	public interface LIPersistenceUtility {
		Session createSession();
	}

	public static LIPersistenceUtilityRegistry getInstance() {
		return instance;
	}

	/** @return the persistence unit of that name, null when the host has none */
	public LIPersistenceUtility getPersistenceUtility(String unit) {
		if (!DEVICES_UNIT.equals(unit)) {
			return null;
		}
		return () -> (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
	}
}
