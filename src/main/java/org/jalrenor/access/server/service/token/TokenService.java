package org.jalrenor.access.server.service.token;

import org.springframework.stereotype.Service;

/**
 * The server's token service.
 */
@Service
public class TokenService {
}
