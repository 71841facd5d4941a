/*
 * JPA repository for backup history records, with specification-based queries and one bulk native
 * update.
 */
package com.obroro.apphostredirect.service.repository;

import com.obroro.apphostredirect.entity.JBackupHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface IBackupHistoryRepository extends JpaRepository<JBackupHistory, Long>, JpaSpecificationExecutor {

    /**
     * Sets every row whose status is 'progress' to 'error', with its end date equal to its begin
     * date. clearAutomatically clears the persistence context afterwards, so entities loaded
     * earlier are not served stale.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query(value = "UPDATE backup_history i set i.status = 'error', i.date_end = i.date_begin WHERE i.status like 'progress'", nativeQuery = true)
    void setAllProgressToError();

}
