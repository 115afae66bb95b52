package org.bukkit.plugin;

/** Stand-in for the Bukkit API: a service registered under its type. */
public class RegisteredServiceProvider<T> {
	private final Class<T> service;
	private final T provider;

	public RegisteredServiceProvider(Class<T> service, T provider) {
		this.service = service;
		this.provider = provider;
	}

	public T getProvider() { return provider; }
}
