ALTER TABLE orders ADD COLUMN updated_at TIMESTAMP;
UPDATE orders SET status = 'new';
