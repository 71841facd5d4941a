/*
 * Records backup runs as JBackupHistory rows whose status goes from progress to success or error,
 * with start and end times in epoch milliseconds. create first calls the repository's
 * setAllProgressToError. It then saves a new run with status progress, a start time of now and an
 * end time of 0 until setSuccess or setError stamps it. The remaining methods pass straight
 * through to the repository for paging, lookup and deletion.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JBackupHistory;
import com.obroro.apphostredirect.service.repository.IBackupHistoryRepository;

import java.sql.Timestamp;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class JBackupHistoryService {

    private final String PROGRESS = "progress";
    private final String SUCCESS = "success";
    private final String ERROR = "error";
    @Autowired
    private IBackupHistoryRepository backupHistoryRepository;

    public JBackupHistory create() {
        backupHistoryRepository.setAllProgressToError();
        JBackupHistory backupHistory = new JBackupHistory();
        backupHistory.setStatus(PROGRESS);
        // Wrapping in Timestamp changes nothing, since getTime returns the same epoch milliseconds
        // as System.currentTimeMillis.
        backupHistory.setDateBegin(new Timestamp(System.currentTimeMillis()).getTime());
        backupHistory.setDateEnd(0L);
        return backupHistoryRepository.save(backupHistory);
    }

    public JBackupHistory setSuccess(JBackupHistory backupHistory) {
        backupHistory.setStatus(SUCCESS);
        backupHistory.setDateEnd(new Timestamp(System.currentTimeMillis()).getTime());
        // saveAndFlush writes to the database at once rather than at transaction end, so the final
        // status and end time are stored immediately.
        return backupHistoryRepository.saveAndFlush(backupHistory);
    }

    public JBackupHistory setError(JBackupHistory backupHistory) {
        backupHistory.setStatus(ERROR);
        backupHistory.setDateEnd(new Timestamp(System.currentTimeMillis()).getTime());
        return backupHistoryRepository.saveAndFlush(backupHistory);
    }

    public Page<JBackupHistory> getBackupHistory(Pageable pageable) {
        return backupHistoryRepository.findAll(pageable);
    }

    public Optional<JBackupHistory> readById(Long id) {
        return backupHistoryRepository.findById(id);
    }

    public void delete(Long id) {
        backupHistoryRepository.deleteById(id);
    }

    public void setAllProgressToError() {
        backupHistoryRepository.setAllProgressToError();
    }

}
