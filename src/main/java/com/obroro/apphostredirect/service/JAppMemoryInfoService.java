/*
 * Registers an empty Spring service bean with no fields or methods.
 */
package com.obroro.apphostredirect.service;

import org.springframework.stereotype.Service;

@Service
public class JAppMemoryInfoService {
}
