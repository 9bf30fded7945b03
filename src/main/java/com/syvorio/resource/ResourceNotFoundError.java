/*
 * Unchecked Error thrown by ResourceManager's OrThrow lookups when no finder resolves a name.
 */
package com.syvorio.resource;

public class ResourceNotFoundError extends Error {
    public ResourceNotFoundError(String message) {
        super(message);       
    }
}
