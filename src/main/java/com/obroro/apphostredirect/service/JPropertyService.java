/*
 * Reads and writes named settings through a repository, one setting per EPropertyName constant.
 * Every read goes through findValueByPropertie, which swaps in the constant's default when nothing
 * usable is stored, and the typed getters and getAllProperties build on it. Writes go through
 * upsert, which tries an update first and inserts only when the update does not report exactly one
 * changed row. save uses upsert to store each backup field of a JBackupDTO as its own property.
 */
package com.obroro.apphostredirect.service;

import static com.obroro.apphostredirect.enumeration.EPropertyName.*;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.entity.JProperty;
import com.obroro.apphostredirect.enumeration.EPropertyName;
import com.obroro.apphostredirect.service.repository.IPropertyRepository;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class JPropertyService {

	private final static Logger log = LoggerFactory.getLogger(JPropertyService.class);

	@Autowired
	private IPropertyRepository repository;

	/**
	 * Falls back to JProperty.withDefaultValue when no row exists or the stored value is null or
	 * empty. For example, a stored SMTP_HOST of "" yields the default host rather than "".
	 */
	public JProperty findValueByPropertie(EPropertyName nome) {
		log.trace("Buscando valor da propriedade: {}", nome);
		JProperty propriedade = repository.findValueByName(nome);
		if (propriedade == null || StringUtils.isEmpty(propriedade.getValue())) {
			return JProperty.withDefaultValue(nome);
		}
		return propriedade;
	}

	/**
	 * An update count of 1 means an existing row was changed; any other count, such as 0 for a
	 * name with no row yet, falls through to save so the setting gets inserted.
	 */
	public void upsert(JProperty settings) {
		if (repository.update(settings.getName(), settings.getValue()) != 1) {
			repository.save(settings);
		}
	}

	/**
	 * Booleans are stored as the strings "true" or "false", which isRemoteBackup and
	 * isAutomaticBackup parse back with Boolean.valueOf; the other fields are stored as the DTO
	 * returns them.
	 */
	public void save(JBackupDTO backup) {
		upsert(JProperty.of(REMOTE_BACKUP, Boolean.toString(backup.isRemoteBackup())));
		upsert(JProperty.of(BACKUP_SERVER_CONNECTION_TYPE, backup.getServerConnectionType()));
		upsert(JProperty.of(BACKUP_SERVER_HOST, backup.getServerHost()));
		upsert(JProperty.of(BACKUP_SERVER_PORT, backup.getServerPort()));
		upsert(JProperty.of(BACKUP_SERVER_USER, backup.getServerUser()));
		upsert(JProperty.of(BACKUP_SERVER_PASSWORD, backup.getServerPassword()));
		upsert(JProperty.of(BACKUP_SERVER_PATH, backup.getServerPath()));
		upsert(JProperty.of(AUTOMATIC_BACKUP, Boolean.toString(backup.isAutomaticBackup())));
		upsert(JProperty.of(AUTOMATIC_BACKUP_TYPE, backup.getAutomaticBackupType()));
		upsert(JProperty.of(AUTOMATIC_BACKUP_MINUTE, backup.getMinute()));
		upsert(JProperty.of(AUTOMATIC_BACKUP_HOUR, backup.getHour()));
		upsert(JProperty.of(AUTOMATIC_BACKUP_DAY, backup.getDay()));
		upsert(JProperty.of(AUTOMATIC_BACKUP_DAY_OF_WEEK, backup.getDayOfWeek()));
	}

	/**
	 * Builds one map entry per enumeration constant, keyed by the constant's name. Because each
	 * value comes from findValueByPropertie, settings with no stored value appear with their
	 * defaults.
	 */
	public Map<String, String> getAllProperties() {
		return Stream.of(EPropertyName.values())
				.map(this::findValueByPropertie)
				.collect(Collectors.toMap(p -> p.getName().name(), p -> p.getValue()));
	}

	/**
	 * Obtem o email de recuperação de senha
	 * @return email
	 */
	public String getRecoveryEmail() {
		return findValueByPropertie(PASSWORD_RECOVERY_EMAIL).getValue();
	}

	/**
	 * Obtem o host do SMTP
	 * @return host
	 */
	public String getSMTPHost() {
		return findValueByPropertie(SMTP_HOST).getValue();
	}

	/**
	 * Obtem a porta do SMTP
	 * @return porta
	 */
	public int getSMTPPort() {
		// Integer.parseInt throws NumberFormatException when the stored or default value is not a
		// decimal integer; "587" gives 587, while "smtp" throws.
		return Integer.parseInt(findValueByPropertie(SMTP_PORT).getValue());
	}

	/**
	 * Obtem o usuário de autenticação do SMTP
	 * @return usuário
	 */
	public String getSMTPUsername() {
		return findValueByPropertie(SMTP_USERNAME).getValue();
	}

	/**
	 * Obtem a senha de autenticação do SMTP
	 * @return senha
	 */
	public String getSMTPPassword() {
		return findValueByPropertie(SMTP_PASSWORD).getValue();
	}

	public boolean isRemoteBackup() {
		// Boolean.valueOf returns true only for "true" in any letter case, so any other stored
		// text reads as false.
		return Boolean.valueOf(findValueByPropertie(REMOTE_BACKUP).getValue());
	}

	public String getServerConnectionType() {
		return findValueByPropertie(BACKUP_SERVER_CONNECTION_TYPE).getValue();
	}

	public String getServerHost() {
		return findValueByPropertie(BACKUP_SERVER_HOST).getValue();
	}

	public String getServerPort() {
		return findValueByPropertie(BACKUP_SERVER_PORT).getValue();
	}

	public String getServerUser() {
		return findValueByPropertie(BACKUP_SERVER_USER).getValue();
	}

	public String getServerPassword() {
		return findValueByPropertie(BACKUP_SERVER_PASSWORD).getValue();
	}

	public String getServerPath() {
		return findValueByPropertie(BACKUP_SERVER_PATH).getValue();
	}

	public boolean isAutomaticBackup() {
		return Boolean.valueOf(findValueByPropertie(AUTOMATIC_BACKUP).getValue());
	}

	public String getAutomaticBackupType() {
		return findValueByPropertie(AUTOMATIC_BACKUP_TYPE).getValue();
	}

	public String getAutomaticBackupMinute() {
		return findValueByPropertie(AUTOMATIC_BACKUP_MINUTE).getValue();
	}

	public String getAutomaticBackupHour() {
		return findValueByPropertie(AUTOMATIC_BACKUP_HOUR).getValue();
	}

	public String getAutomaticBackupDay() {
		return findValueByPropertie(AUTOMATIC_BACKUP_DAY).getValue();
	}

	public String getAutomaticBackupDayOfWeek() {
		return findValueByPropertie(AUTOMATIC_BACKUP_DAY_OF_WEEK).getValue();
	}
}
