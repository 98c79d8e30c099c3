/*
 * Keeps every SCEP configuration from the repository in an in-memory map keyed by alias, and
 * getScepServer answers from that map alone. The map is empty until updateCache runs, so lookups
 * before that, or for unknown aliases, return null. fromDb turns each stored configuration into
 * its usable form: it decrypts the auth token, the RA key and the global shared secret through
 * SettingsService, and decodes the base64 certificates and certificate chains.
 */
package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.model.db.ScepConfigDb;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.repository.ConfigRepository;
import com.misario.pki.certdogscep.util.CertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {

    private final ConfigRepository configRepository;
    private final SettingsService settingsService;
    /**
     * updateCache replaces this map whole rather than changing it in place.
     */
    private Map<String, ScepConfig> configCache = new HashMap<>();
    private final ModelMapper configMapper = new ModelMapper();

    public ConfigService(final ConfigRepository configRepository,
                         final SettingsService settingsService) {
        this.configRepository = configRepository;
        this.settingsService = settingsService;

        // Encrypted and encoded fields are converted by hand in fromDb
        final TypeMap<ScepConfigDb, ScepConfig> typeMap = configMapper.createTypeMap(ScepConfigDb.class, ScepConfig.class);
        // These fields hold encrypted or base64 data in the database, so fromDb sets them by hand
        // after mapping.
        typeMap.addMappings(mapper -> {
            mapper.skip(ScepConfig::setCertdogAuthToken);
            mapper.skip(ScepConfig::setRaChain);
            mapper.skip(ScepConfig::setRaCert);
            mapper.skip(ScepConfig::setRaKey);
            mapper.skip(ScepConfig::setCertIssuerChain);
            mapper.skip(ScepConfig::setNextCaCert);
            mapper.skip(ScepConfig::setGlobalSharedSecret);
        });
    }

    public void updateCache() {
        final Map<String, ScepConfig> oldConfigCache = configCache;

        // Collectors.toMap throws on a duplicate alias, and that happens before the assignment, so
        // the previous cache stays in place.
        configCache = configRepository.findAll().stream()
                .map(this::fromDb)
                .collect(Collectors.toMap(ScepConfig::getAlias, Function.identity()));

        // The comparison uses the maps' equals, so an unchanged reload logs nothing.
        if (!configCache.equals(oldConfigCache)) {
            KLogger.WriteTextLog("Successfully reloaded " + configCache.size() + " SCEP configurations", KLogger.LOG_LEVEL_INFO);
        }
    }

    public ScepConfig getScepServer(final String alias) {
        return configCache.get(alias);
    }

    private ScepConfig fromDb(final ScepConfigDb dbConfig) {
        final ScepConfig config = configMapper.map(dbConfig, ScepConfig.class);

        // Unlike the global shared secret, the auth token is decrypted without a null check.
        config.setCertdogAuthToken(new String(settingsService.decryptData(dbConfig.getEncryptedCertdogAuthToken())));

        config.setRaChain(dbConfig.getRaChain().stream().map(CertUtils::certFromBase64).collect(Collectors.toList()));
        config.setRaCert(CertUtils.certFromBase64(dbConfig.getRaCert()));
        config.setRaKey(CertUtils.decodePrivateKey(settingsService.decryptData(dbConfig.getEncryptedRaKey())));

        config.setCertIssuerChain(dbConfig.getCertIssuerChain().stream().map(CertUtils::certFromBase64).collect(Collectors.toList()));
        // A null or empty stored string yields no next CA certificate.
        config.setNextCaCert( (dbConfig.getNextCaCert() != null) && !dbConfig.getNextCaCert().isEmpty() ? CertUtils.certFromBase64(dbConfig.getNextCaCert()) : null);

        config.setGlobalSharedSecret(
                dbConfig.getEncryptedGlobalSharedSecret() == null ? null
                : new String(settingsService.decryptData(dbConfig.getEncryptedGlobalSharedSecret()))
        );

        return config;
    }

}
